/*
 * Exchanges JSON messages, each of which may carry a binary blob after it, with a desktop host
 * over Bluetooth or HTTP. Both transports frame a message the same way: a header "MARK total" or
 * "MARF total blob" gives byte lengths, the first total minus blob bytes are the JSON text, and
 * the rest is the blob, which readers store for getBlob. Bluetooth calls go through a
 * BluetoothClient strategy that reads and writes the socket streams opened by bluetoothConnect, so
 * a connect must succeed before any read or write, and bluetoothDisconnect closes them. HTTP GETs
 * take the header from the X-Protocol-Header response field and read the whole body as text when
 * it is absent, while POSTs send JSON alone or JSON plus a buffer. Results come back as strings:
 * the payload or "OK" on success, or text starting with "ERROR:" on failure.
 */
package com.lorririo.missingsync.unity;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.test.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

/*
 * UnityClient transmits and receives data from a desktop host
 * using either WIFI or bluetooth
 *
 * Uses the bluetooth socket provided by UnityConnection
 */
public class UnityClient {
	public static final String TAG = "UnityClient";
	/**
	 * Socket from UnityConnection, set by bluetoothConnect and closed by bluetoothDisconnect along
	 * with the two streams below, which every Bluetooth read and write uses.
	 */
	private BluetoothSocket bluetoothConnection;
	private InputStream bluetoothIn;
	private OutputStream bluetoothOut;
	/**
	 * Retry depth shared by both urlPost overloads: each caught failure raises it before a
	 * recursive call, and each return sets it back to zero.
	 */
	private int count = 0;

	/**
	 * Binary attachment from the most recent bluetoothRead or urlGet; each of those sets it to
	 * null first, so it holds a buffer only when the last reply declared a non-zero blob length.
	 */
	private ByteBuffer blob = null;
	/**
	 * Filled from the Cookie response header by urlGet when asked, and sent back on POSTs when
	 * non-empty; a reply without that header leaves it null, which TextUtils.isEmpty treats as
	 * empty.
	 */
	private String cookie = "";
	/**
	 * Connect timeout in milliseconds for every HTTP request, GET or POST.
	 */
	public static final int UNITY_HTTP_TIMEOUT = 10000;
	/**
	 * Read timeout in milliseconds, applied only to GETs whose URL ends in wake.html.
	 */
	public static final int HTTP_WAKE_TIMEOUT = 20000;
	/**
	 * Transport strategy behind the public Bluetooth methods; BluetoothClientV2 is the only
	 * implementation assigned here.
	 */
	private BluetoothClient bluetoothClient = new BluetoothClientV2();
    /**
     * Picks https over http for GETs other than wake.html and for POST urls without a scheme, and
     * sets X-Secure-Connection to 1 or 0 on GETs.
     */
    private boolean mSecure;
    
    /**
     * Bluetooth operations behind the public wrappers; reads and writes report failure as an
     * "ERROR:" string rather than by throwing.
     */
    private interface BluetoothClient {
    	public boolean bluetoothConnect();
        public void bluetoothDisconnect();
        public String bluetoothRead();
        public String btMARKWrite(String JSONAsString);
		public String btMARFWrite(String JSONAsString, int bufferLen,
				                       byte[] buffer);
    }
    
    // Bluetooth is not supported in V1
    private class BluetoothClientV1 implements BluetoothClient {

		/**
		 * Each method fails without touching a socket: connect returns false and the others return
		 * an "ERROR:" string.
		 */
		@Override
		public boolean bluetoothConnect() {
			return false;
		}

		@Override
		public void bluetoothDisconnect() {
		}

		@Override
		public String bluetoothRead() {
			return "ERROR: bluetooth not supported in Android V1";
		}

		@Override
		public String btMARKWrite(String JSONAsString) {
			return "ERROR: bluetooth not supported in Android V1";
		}

		@Override
		public String btMARFWrite(String JSONAsString, int bufferLen,
				byte[] buffer) {
			return "ERROR: bluetooth not supported in Android V1";
		}
    }
    
    /**
     * Does the real socket I/O on the outer class's fields, so connect, read, write and disconnect
     * all share one socket and its two streams.
     */
    private class BluetoothClientV2 implements BluetoothClient {

		@Override
		public boolean bluetoothConnect() {
			// Returns false when UnityConnection has no socket to offer or connect() throws; fresh
			// streams are stored only after a completed connect.
			boolean connected = false;
	        if (Config.D) Log.d(TAG, ".bluetoothConnect");
	        UnityConnection unityConnection = UnityConnection.getInstance(MissingSyncApp.context);
	        bluetoothConnection = unityConnection.getBluetoothSocket();
	        if (bluetoothConnection != null) {
	            try {
	                // Blocks until the link is up or fails, which is why the streams are fetched
	                // only afterwards.
	                bluetoothConnection.connect();
	                bluetoothIn  = bluetoothConnection.getInputStream();
	                bluetoothOut = bluetoothConnection.getOutputStream();
	                connected = true;
	            }
	            catch (IOException e) {
	                Log.e(TAG,"unable to connect via bluetooth: "+e.getMessage());
	            }
	        }
	        return connected;
		}

		public void bluetoothDisconnect() {
	        if (Config.D) Log.d(TAG, ".bluetoothDisconnect");
	        // instanceof is false for null, so these checks skip streams and sockets never opened;
	        // each close still runs if an earlier one failed, since every IOException is only
	        // logged.
	        if (bluetoothIn instanceof InputStream) {
	            try {
	                bluetoothIn.close();
	            } catch (IOException e) {
	                Log.e(TAG, "unable to close BT input stream: "+e.getMessage());
	            }
	        }
	        if (bluetoothOut instanceof OutputStream) {
	            try {
	                bluetoothOut.close();
	            } catch (IOException e) {
	                Log.e(TAG, "unable to close BT output stream: "+e.getMessage());
	            }
	        }
	        if (bluetoothConnection instanceof BluetoothSocket) {
	            try {
	                bluetoothConnection.close();
	            } catch (IOException e) {
	                Log.e(TAG, "unable to close BT connection: "+e.getMessage());
	            }
	        }
		}
		
		public String bluetoothRead() 
		{
		    String retval = null;
		    String command = null;
		    int c;
		    int commandLen = 0;
		    int blobLen = 0;
		    int totalLen = 0;
		    
			if (Config.V) Log.v(TAG,".bluetoothRead");

	        // Cleared before any I/O so an error, or a message without a blob, never leaves the
	        // previous message's blob visible through getBlob.
	        blob = null; // clear

	        // read the first line;
			StringBuilder input = new StringBuilder();
	        try	{
	            // The header line is read one byte at a time, each byte taken as a char, up to the
	            // newline, which is dropped; end of stream before the newline gives the underflow
	            // error.
	            while((c = bluetoothIn.read()) != '\n') {
	                if (c==-1) {
	                    retval = "ERROR: bluetooth read underflow";
	                    return retval;
	                }
	                else {
	                    input.append((char) c);
	                }
	            }
	        }
	        catch (Exception e) {
	            retval = "ERROR: bluetooth read failed - "+e.getMessage();
	            return retval;
	        }
	        
            if (Config.V) Log.v(TAG,"bluetoothRead: "+input.toString());
            // get length from response line(s)

            if (input.toString().length() > 0) {
                StringTokenizer tokenizer = new StringTokenizer(input.toString()," ");
                // The first token is the framing keyword; only MARK and MARF read lengths, so any
                // other keyword leaves both lengths at zero and yields an empty command with no
                // blob.
                String header = tokenizer.nextToken();

                boolean MARK = false; // header carries the message length
                boolean MARF = false; // header carries the message length and the blob length
                
                if (header.equals("MARK"))
                    MARK = true;
                if (header.equals("MARF"))
                    MARF = true;
                
                // Example: "MARF 120 20" gives totalLen 120 and blobLen 20, "MARK 57" gives 57 and
                // 0, and a non-numeric length becomes the invalid length error.
                if (tokenizer.hasMoreTokens() && (MARK||MARF)) {
                    try {
                        //get the length of this message including the blob.
                        if (tokenizer.hasMoreTokens()) totalLen = Integer.parseInt(tokenizer.nextToken()); else totalLen = 0;

                        // will get the blobLen if specified
                        if (tokenizer.hasMoreTokens()) blobLen  = Integer.parseInt(tokenizer.nextToken()); else blobLen = 0;
                    } catch (NumberFormatException e) {
                        retval = "ERROR: invalid message length";
                        return retval;
                    }
                }

                // Rejects negative lengths and a blob longer than the whole message, so commandLen
                // below is never negative.
                if (!isValidLength(totalLen, blobLen)) {
                    retval = "ERROR: invalid message length";
                    return retval;
                }

                // Continuing the "MARF 120 20" example, commandLen is 100: bytes 0 to 99 are the
                // JSON and bytes 100 to 119 the blob.
                commandLen = totalLen - blobLen;   // length of the JSON command
                // get body of response
                if (Config.V) Log.v(TAG,"bluetoothRead: commandLen: "+commandLen+
                		" totalLen: "+totalLen+" blobLen: "+blobLen);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];

                int bytesRead = 0;
                int bytesToRead = totalLen;

                // Reads in chunks of at most 8192 bytes and never past totalLen, so bytes of a
                // following message stay in the stream; a read returning zero or less, or an
                // IOException, ends the loop early.
                while(bytesRead < bytesToRead) {
                    try {   
                    	int numRead = bluetoothIn.read(chunk, 0,
                    			Math.min(chunk.length, bytesToRead-bytesRead));
                    	
                        if(numRead > 0){
                            received.write(chunk, 0, numRead);
                            bytesRead += numRead;
                        }
                        else {
                            // failed to read any data
                            break;
                        }
                     } catch(IOException e2) {
                         e2.printStackTrace(); 
                         break;
                     }
                }

                // A short read returns an error and leaves blob null; with a zero totalLen the
                // loop never runs and the command is an empty string.
                if(bytesRead == bytesToRead) {
                    byte[] data = received.toByteArray();
                    // get the message body
                    command = convertBytesToString(data,0,commandLen);
                    
                    if (blobLen != 0)  {
                        if (blob != null)
                            blob.clear();
                        // The copy is a new heap buffer whose position sits at its end, so a
                        // reader must flip or rewind it before getting bytes.
                        blob = convertBytesToByteBuffer(data,commandLen,blobLen);
                    }
                    
                    retval = command;
                }
                else {
                    retval = "ERROR: Failed to read all bytes in command.";
                }
            }
	    
		    return retval;
		}
		
		/**
		 * Write a string to the bluetooth connection
		 * Length is determined by len of input string
		 * @param JSONAsString - json data to be written
		 * @return "OK" or an error description that starts with "ERROR: "
		 */
		public String btMARKWrite(String JSONAsString)
	    {
			 String retval;
	        if (Config.V) Log.v(TAG,".bluetoothWrite: "+JSONAsString);

	        try 
	        {    
	            byte[] bytes = JSONAsString.getBytes("UTF-8");
	            // The header counts UTF-8 bytes, not characters: {"a":1} is 7 bytes and goes out
	            // as "MARK 7" and a newline, then the JSON.
	            int jsonLen  = bytes.length;
	           
	            //------------------------------------------------------------------------
	            bluetoothOut.write(("MARK "+jsonLen+"\n").getBytes("UTF-8"));
	            // Nothing follows the JSON bytes, so the length in the header alone marks where
	            // the message ends.
	            bluetoothOut.write(bytes);
	            //------------------------------------------------------------------------
	            
	            retval = "OK";
	        } 
	        catch(UnsupportedEncodingException e) 
	        {
	            retval = "ERROR: bluetooth write failed - "+e.getMessage();
	        } 
	        catch (IOException e)
	        {
	            retval = "ERROR: bluetooth write failed - "+e.getMessage();
	        }
	        
	        return retval;
	    }
		
		/**
		 * write a string and buffer to the bluetooth socket
		 * @param JSONAsString - json data to be written
		 * @param bufferLen - length of the buffer data
		 * @param buffer - data written after the json data
		 * @return "OK" or an error description that starts with "ERROR: "
		 */
		public String btMARFWrite(String JSONAsString, int bufferLen, byte[] buffer)
	    {
			String retval;
	        if (Config.V) Log.v(TAG,".bluetoothWrite: "+JSONAsString);
	        
	        try 
	         {
	            byte[] bytes = JSONAsString.getBytes("UTF-8");
	            int jsonLen = bytes.length;
	            // Example: 7 JSON bytes and bufferLen 5 give the header "MARF 12 5"; bufferLen is
	            // used as passed, and the whole buffer array is written after the JSON.
	            int totalLen = jsonLen + bufferLen;
	            bluetoothOut.write(("MARF "+(totalLen)+" "+bufferLen+"\n").getBytes("UTF-8"));
	            // send the json data
	            bluetoothOut.write(bytes);
	            // send the buffer data
	            bluetoothOut.write(buffer);
	            
	            retval = "OK";
	        } 
	        catch(UnsupportedEncodingException e) 
	        {
	            retval = "ERROR: bluetooth write failed - "+e.getMessage();
	        } 
	        catch (IOException e)
	        {
	            retval = "ERROR: bluetooth write failed - "+e.getMessage();
	        }
	         
	        return retval;
	    }    	
    }
    
    /**
     * secure picks the scheme for GETs other than wake.html and for POST urls given without a
     * scheme.
     */
    public UnityClient(boolean secure) {
        mSecure = secure;
    }
    
    /**
     * Reads the stream line by line and adds a newline after each line, so CRLF endings become LF
     * and a last line without one gains it; the stream is closed afterwards, and a read or close
     * failure returns an "ERROR:" string instead of the text.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is),8192); 
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
    	    return "ERROR: Failed to read all bytes in command";
       } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
        	    return "ERROR: Failed to read all bytes in command";
            }
        }
        return sb.toString();
    }
    
    /**
     * Example: (120, 20) passes, while (20, 120) and (-1, 0) fail, as does any negative blob
     * length.
     */
    private static boolean isValidLength(int totalLen, int blobLen) {
        return totalLen >= 0 && blobLen >= 0 && blobLen <= totalLen;
    }

    /**
     * Decodes with the platform default charset; offset and numBytes must lie within input.
     */
    private static String convertBytesToString(byte[] input, int offset, int numBytes) {
        return new String(input,offset,numBytes);
    }
    
    /**
     * The result has its position equal to length and its limit equal to its capacity, so it must
     * be flipped before its bytes are read.
     */
    private static ByteBuffer convertBytesToByteBuffer(byte[] input, int offset, int length) {
        ByteBuffer newBlob = ByteBuffer.allocate(length);
        newBlob.put(input,offset,length);
        return newBlob;
    }
    
    /**
     * Null unless the last bluetoothRead or urlGet received a message with a non-zero blob length;
     * the same buffer object is returned on each call until the next read.
     */
    public ByteBuffer getBlob()
    {
        return blob;
    }
    
	/**
	 * used to initiate a connection with a GET command
	 * Will try http:// and then https:// if URL ends with wake.html string
	 * 
	 * Returns the server response in a string or an error description that
	 * starts with "ERROR: "
	 * 
	 * @param url - address of host without the scheme
	 * @param getCookie - if true will store any cookie data in this
	 * @param tryBoth - not used
	 * @return the server response in a string
	 */
    public String urlGetWrapper(String url, boolean getCookie, boolean tryBoth) {
        String retval = null;
        
    	// A wake.html URL is tried over http first and again over https if that returns an
    	// "ERROR:" string or empty text, whatever mSecure says; any other URL is fetched once with
    	// the scheme mSecure selects.
    	if (url.endsWith("wake.html")) {
         // try http
           retval = urlGet("http://" + url, getCookie);
           if ((retval.startsWith("ERROR:")) || (retval.isEmpty()))
               retval = urlGet("https://" + url, getCookie);
        } else {
        	// use selected security
			if (mSecure) {
				retval = urlGet("https://" + url, getCookie);
			} else {
				retval = urlGet("http://" + url, getCookie);
			}
        }
        
        return retval;
    }

    /**
     * Performs one GET and returns the framed JSON, the whole text body, or an "ERROR:" string; it
     * also resets blob and, when getCookie is set and no exception occurs, replaces cookie.
     */
    private String urlGet(String urlString, boolean getCookie) {
        if (Config.V) Log.e(TAG,".wifiGet url: "+urlString);
        HttpURLConnection urlConnection = null;
        String retval = null;
        String cmdjson = null;
        try {
            // Sets a JVM-wide system property that turns off reuse of HTTP connections for every
            // later request in the process, not only this one.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            // set model name to be expected by the host
            urlConnection.setRequestProperty("deviceName", Build.MODEL);
            
			// set the unique device id
            urlConnection.setRequestProperty("X-Connection-ID",
            		MissingSyncApp.sDeviceUniqueId);
            
			if (mSecure) {
				urlConnection.setRequestProperty("X-Secure-Connection", "1");
			} else {
				urlConnection.setRequestProperty("X-Secure-Connection", "0");
			}
            urlConnection.setConnectTimeout(UNITY_HTTP_TIMEOUT);
            // Only wake.html requests get a read timeout; other GETs keep the connection's
            // default.
            if (urlString.endsWith("wake.html")) {
                urlConnection.setReadTimeout(HTTP_WAKE_TIMEOUT);
            }
            urlConnection.connect();

            int commandLen = 0;
            int blobLen = 0;
            int totalLen = 0;
            // Cleared before reading so a reply without a blob, or a failure, leaves getBlob
            // returning null.
            blob = null; // for now.

            // With this response header the body is framed like a Bluetooth message, for example
            // "MARF 120 20"; without it the whole body is read as text.
            String header = urlConnection.getHeaderField("X-Protocol-Header");
            if (header != null) {
                StringTokenizer tokenizer = new StringTokenizer(header," ");
                String protocol = tokenizer.nextToken();
                
                boolean MARK = false; // header carries the message length
                boolean MARF = false; // header carries the message length and the blob length
                
                if (protocol.equals("MARK"))
                    MARK = true;
                if (protocol.equals("MARF"))
                    MARF = true;
                
                // Unlike bluetoothRead, a non-numeric length throws NumberFormatException here,
                // which the generic catch turns into an "ERROR: exception" string.
                if (tokenizer.hasMoreTokens() && (MARK||MARF)) {

                    //get the length of this message including the blob.
                    if (tokenizer.hasMoreTokens()) totalLen = Integer.parseInt(tokenizer.nextToken()); else totalLen = 0;

                    // will get the blobLen if specified
                    if (tokenizer.hasMoreTokens()) blobLen  = Integer.parseInt(tokenizer.nextToken()); else blobLen = 0;
                    
                }
                
                // An invalid pair becomes an IOException, reported by the catch below as "ERROR:
                // I/O exception invalid message length".
                if (!isValidLength(totalLen, blobLen)) {
                    throw new IOException("invalid message length");
                }

                commandLen = totalLen - blobLen;

                // read totalLen bytes from the response.
                InputStream in = urlConnection.getInputStream();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                
                int totalBytesRead = 0;
                try {
                    // Reads at most totalLen bytes in chunks of up to 8192, stopping early on a
                    // non-positive read or an IOException; the finally block closes the stream
                    // either way.
                    while (totalBytesRead < totalLen) 
                    {
                        int bytesRemaining = totalLen - totalBytesRead;
                        try
                        {
                        	int bytesRead = in.read(chunk, 0, Math.min(chunk.length, bytesRemaining));
                            if (bytesRead <= 0) {
                                break;
                            }
                            received.write(chunk, 0, bytesRead);
                            totalBytesRead += bytesRead;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                        
                // Only a complete read yields the command; a short one returns an error and leaves
                // blob null.
                if(totalBytesRead == totalLen) {
                    byte[] data = received.toByteArray();

                    // get the message body
                    cmdjson = convertBytesToString(data,0,commandLen);
                    retval = cmdjson;
                    if (blobLen != 0) {
                        if (blob != null)
                            blob.clear();
                        blob = convertBytesToByteBuffer(data,commandLen,blobLen);
                    }
                }
                else {
                    retval = "ERROR: Failed to read all bytes in command.";   
                }
            }
            else {
                // assume old way
                InputStream in = urlConnection.getInputStream();
                // Without the framing header the body is taken as newline-separated text, with
                // each line ending in a newline.
                if (in != null)
                    retval = convertStreamToString(urlConnection.getInputStream());
                else
                    retval = "ERROR: Network connection terminated";
            }
            
            // Checked after the body is read, so a non-200 status replaces any result with a
            // generic error, even a command decoded from a framed reply; blob may still hold that
            // reply's attachment.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG,"wifiGet HTTP failed: "+Integer.toString(urlConnection.getResponseCode())+" "+urlConnection.getResponseMessage());
                MissingSyncApp.appendLog("wifiGet HTTP failed: "+Integer.toString(urlConnection.getResponseCode())+" "+urlConnection.getResponseMessage());
                retval = "ERROR: desktop communication failure";
            }
            // Runs only if no exception occurred; a reply without a Cookie header sets cookie to
            // null.
            if (getCookie) cookie = urlConnection.getHeaderField("Cookie");
        }
        catch (IOException e) {
            Log.e(TAG,"wifiGet failed: "+e.getMessage());
            MissingSyncApp.appendLog("wifiGet failed: "+e.getMessage());
            e.printStackTrace();
            retval = "ERROR: I/O exception " + e.getMessage();
        }
        catch (Exception e) {
            Log.e(TAG,"wifiGet failed: "+e.getClass()+" "+e.getMessage());
            MissingSyncApp.appendLog("wifiGet failed: "+e.getClass()+" "+e.getMessage());
            e.printStackTrace();
            retval = "ERROR: exception " + e.getMessage();
        }
        finally {
            // Releases the connection on every path, including after errors.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return retval;
    }
    
    /**
     * Sends postData as UTF-8 text/plain, with the stored cookie when one is set, and returns "OK"
     * once the request completes; a non-200 status is only logged and still returns "OK".
     */
    public String urlPost (String urlString, String postData) 
    {
        // A url not starting with "http" gets the scheme chosen by mSecure; one that already has a
        // scheme is left as it is.
        if (!urlString.startsWith("http")) {
			if (mSecure) {
				urlString = "https://" + urlString;
			} else {
				urlString = "http://" + urlString;
			}
        }
        
        if (Config.V) Log.v(TAG,".wifiPost "+urlString);
        
        HttpURLConnection urlConnection = null;
        String retval = null;
        try
        {
            byte[] data = postData.getBytes("UTF-8");

            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(UNITY_HTTP_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "text/plain");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
            // set model name to be expected by the host
            urlConnection.setRequestProperty("deviceName", Build.MODEL);
            
			// set the unique device id
			urlConnection.setRequestProperty("X-Connection-ID",
					MissingSyncApp.sDeviceUniqueId);
			
            // Fixed-length streaming sends the body without buffering it and requires exactly
            // data.length bytes to be written.
            urlConnection.setFixedLengthStreamingMode(data.length);
            if (!TextUtils.isEmpty(cookie)) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }
            urlConnection.connect();

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(data,0,data.length);
            out.flush();
            out.close();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG,"wifiPost HTTP failed: "+Integer.toString(urlConnection.getResponseCode())+" "+urlConnection.getResponseMessage());
                MissingSyncApp.appendLog("wifiPost HTTP failed: "+Integer.toString(urlConnection.getResponseCode())+" "+urlConnection.getResponseMessage());
            }
            retval = "OK";
        } 
        catch(UnsupportedEncodingException e) 
        {
            e.printStackTrace();
            retval = "ERROR: Unsupported encoding exception"+e.getMessage();
            MissingSyncApp.appendLog("ERROR: Unsupported encoding exception"+e.getMessage());
        } 
        catch(MalformedURLException e) 
        {
            e.printStackTrace();
            retval = "ERROR: Malformed URL exception"+e.getMessage();
            MissingSyncApp.appendLog("ERROR: Malformed URL exception"+e.getMessage());
        } 
        catch (Exception e)
		{
            Log.e(TAG,"wifiPost connection failed: "+e.getMessage());

            // retry up to 3 times
            if(this.count<3) {
                this.count++;
                retval = urlPost(urlString,postData);
            }
            else {
                MissingSyncApp.appendLog("wifiPost connection failed: "+e.getMessage());
                e.printStackTrace();
                retval = "ERROR: I/O exception"+e.getMessage();
            }
		}
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        
        this.count = 0; // Reset count so we use full 3 tries next time.
        return retval;
    }

    /**
     * Sends the UTF-8 bytes of postData followed by buffer as one octet-stream body, announcing
     * the split in an X-Protocol-Header of the form urlGet parses; returns "OK" after any response
     * status.
     */
    public String urlPost (String urlString, String postData, int bufferLen, byte[] buffer) 
    {
        if (!urlString.startsWith("http")) {
			if (mSecure) {
				urlString = "https://" + urlString;
			} else {
				urlString = "http://" + urlString;
			}
        }

        if (Config.V) Log.v(TAG,".wifiPost w/buffer"+urlString);
        
        HttpURLConnection urlConnection = null;
        String retval = null;
        try
        {
            byte[] data = postData.getBytes("UTF-8");
            // Example: 30 JSON bytes and bufferLen 100 give Content-Length 130 and the header
            // "MARF 130 100".
            int dataLen = data.length+bufferLen;

            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(UNITY_HTTP_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(dataLen));
            // set model name to be expected by the host
            urlConnection.setRequestProperty("deviceName", Build.MODEL);
            
			// set the unique device id
            urlConnection.setRequestProperty("X-Connection-ID",
            		MissingSyncApp.sDeviceUniqueId);
            if (!TextUtils.isEmpty(cookie)) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }
            int totalLength = data.length+bufferLen;
            String protocol = "MARF " + totalLength+" "+bufferLen;
            urlConnection.setRequestProperty("X-Protocol-Header", protocol);
            
            // The body is built in memory from buffer.length bytes of buffer, so the lengths in
            // the headers match the body only when bufferLen equals buffer.length.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(totalLength);
            stream.write(data,0,data.length);
            stream.write(buffer,0,buffer.length);
            byte[] streamData = stream.toByteArray();
            
            urlConnection.connect();

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(streamData,0,streamData.length);
            out.flush();
            out.close();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG,"wifiPost HTTP failed: "+Integer.toString(urlConnection.getResponseCode())+" "+urlConnection.getResponseMessage());
            }
            retval = "OK";
        } 
        catch(UnsupportedEncodingException e) 
        {
            e.printStackTrace();
            retval = "ERROR: Unsupported encoding exception"+e.getMessage();
        } 
        catch(MalformedURLException e) 
        {
            e.printStackTrace();
            retval = "ERROR: Malformed URL exception"+e.getMessage();
        } 
        catch (IOException e)
		{
            Log.e(TAG,"wifiPost connection failed: "+e.getMessage());

            // retry up to 3 times
            if(this.count<3) {
                this.count++;
                retval = urlPost(urlString,postData,bufferLen,buffer);
            }
            else {
                e.printStackTrace();
                retval = "ERROR: I/O exception"+e.getMessage();
            }
		}
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        
        this.count = 0; // Reset count so we use full 3 tries next time.
        return retval;
    }

    /**
     * Public Bluetooth calls forward to the strategy in bluetoothClient; connect must return true
     * before reads or writes, since those use the streams it stores.
     */
    public boolean bluetoothConnect() {
    	return bluetoothClient.bluetoothConnect();
    }
    
    public void bluetoothDisconnect() {
    	bluetoothClient.bluetoothDisconnect();
    }
    
    public String bluetoothRead() {
    	return bluetoothClient.bluetoothRead();
    }
    
    /**
     * Sends the JSON alone under a MARK header carrying its UTF-8 byte length.
     */
    public String bluetoothWrite(String JSONAsString) {
    	return bluetoothClient.btMARKWrite(JSONAsString);
    }
    
    /**
     * Sends the JSON followed by buffer under a MARF header carrying the total length and
     * bufferLen.
     */
    public String bluetoothWrite(String JSONAsString, int bufferLen,
    		byte[] buffer) {
    	return bluetoothClient.btMARFWrite(JSONAsString, bufferLen, buffer);
    }

	/**
	 * Tethering is handled by the UnityConnection singleton, and its boolean result is passed
	 * through unchanged.
	 */
	public boolean usbTether() {
		UnityConnection unityConnection = UnityConnection.getInstance(MissingSyncApp.context);
		return unityConnection.usbTether();
	}
	
	public boolean usbUntether() {
		UnityConnection unityConnection = UnityConnection.getInstance(MissingSyncApp.context);
		return unityConnection.usbUntether();
	}
}
