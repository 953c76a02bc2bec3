/*
 * Holds application-wide state for the sync app. onCreate fills the static fields once: context,
 * resources, content resolver, preferences, singletons, wake lock and pending intent. The static
 * helpers that read these fields need onCreate to have run first. Sync settings move between
 * SharedPreferences and static fields through loadSettings and saveSettings. The plugin selection
 * is kept twice, as a bracketed list string and as the mThumbVal flags, and setPluginString and
 * resetPluginString keep the two in step. sync runs the protocol on a worker thread under wake and
 * Wi-Fi locks, and notifyStatusString reports results as one replaceable notification.
 */
package com.lorririo.missingsync;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.lorririo.missingsync.cui.OtherAppsActivity;
import com.lorririo.missingsync.pairing.PairingClient;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.sync.SyncReceiver;
import com.lorririo.missingsync.unity.UnityProtocol;
import com.lorririo.missingsync.util.Utility;
import com.lorririo.test.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MissingSyncApp extends Application
{
	//============================================================
	private static final String PREFS_NAME = "MainActivity";
	private static final String TAG = "MissingSyncApp";

	//============================================================
    public static final String sEmulatorTelephonyNumber = "4085551212";
    public static final String sEmulatorTelephonyId = "000000000000000";

    //============================================================
    public static UnityProtocol up = null;
	public static Context context = null; 
	public static Resources resources = null;
	public static ContentResolver cr = null;
	public static Activity activity = null;
	public static SyncAccount sa = null;
	public static PairingClient  pc = null;
	public static BroadcastReceiver  br = null; 

	/**
	 * Created once in onCreate and shared by every sync thread; wake locks are reference counted
	 * by default, so overlapping syncs each acquire and release it in pairs.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	public static SharedPreferences settings = null;

	//============================================================
	public static long pSyncLast = 0;	
	public static long pSyncNext = 0;
	public static long pSyncWait = 0;
	public static boolean pIsPaired = false;
	
	//############################################################
	public static boolean pLastSyncSuccessful = true;

    //Plugins
	public static String pSyncPlugins = "[com.lorririo.bookmarks]";

    //############################################################
	// selection state of each plugin, indexed like R.array.data_type_unity_name
	public static boolean[] mThumbVal = new boolean[14];

	//Appearance
	public static int nAppTheme = android.R.style.Theme_Holo_Light_Dialog;
	public static boolean isAnimationRunning = false;

	/**
	 * A fixed id, so each new status notification replaces the previous one instead of adding
	 * another.
	 */
	private static final int syncResultNoticeId = 3;
	
	public static PendingIntent pendingIntent=null;

	public static String sDeviceUniqueId=null; 
	
	//============================================================
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		//############################################################
		//this should allow debugging in release mode...
		//You may need to restart ADB (either disconnect wire or adb kill-server)
		//and this will allow Log.d(TAG, "....")
		//check with: $adb shell setprop log.tag.MissingSyncApp DEBUG

		if (Log.isLoggable(TAG, Log.DEBUG))
		  Config.D=true;
		if (Log.isLoggable(TAG, Log.VERBOSE))
		  Config.V=true;
		//############################################################

		if (Config.V) Log.v(TAG, "onCreate");
		
		// br is static, so the receiver for the once-a-minute time tick is registered at most once
		// while br stays set.
		if (br == null){
			br = new SyncReceiver(); 
			registerReceiver(br, new IntentFilter(Intent.ACTION_TIME_TICK));			
		}
		
		context = this;
        resources = getResources();
        cr = getContentResolver();

    	// settings and resources must be set before loadSettings, which reads the preferences and,
    	// through resetPluginString, the resource arrays.
    	settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	loadSettings();

    	up = UnityProtocol.getInstance();
    	pc = PairingClient.getInstance();
    	Utility.mapSdStorageCardsToDrives();

    	sDeviceUniqueId = Utility.getUUIDForDevice(this);
    	
    	sa = new SyncAccount(context);	
    	sa.setupAccount();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This is the only place the wake lock is created; sync acquires and releases it, so sync
		// must not run before onCreate.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
        	      PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);

		// Reused by every status notification, so tapping one opens the main MissingSync screen.
		pendingIntent = PendingIntent.getActivity(MissingSyncApp.context, 0, new Intent(MissingSyncApp.context, com.lorririo.missingsync.MissingSync.class), 0); 

		// install a default SSL socket factory and hostname verifier for HttpsURLConnection
		SSLContext sc = null;
		try {
			try {
				// Tries the "SSL" protocol name first and falls back to "TLS"; init with null key
				// and trust managers uses the platform defaults for both.
				sc = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e) {
				try {
					sc = SSLContext.getInstance("TLS");
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
			}
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MSHostnameVerifier());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTerminate() 
	{
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (Config.V) Log.v(TAG, "onConfigurationChanged START");
		// Re-reads the stored settings, replacing any in-memory sync times or plugin selection
		// that saveSettings has not yet written.
		loadSettings();
	}
 
	//============================================================
	public static void loadSettings()
	{
		if (Config.V) Log.v(TAG, "loadSettings START");

        pSyncLast = settings.getLong("syncLast", 0);
        pLastSyncSuccessful = settings.getBoolean("lastSyncSuccessful", true);

		//load the next sync (time that the next scheduled sync will go off
        // - or default is unixtime+1 hour + 5 milliseconds
        long _now = System.currentTimeMillis()+3600000+5;
        pSyncNext = settings.getLong("syncNext", _now);

        // The stored bracketed list is turned back into mThumbVal flags by resetPluginString.
        pSyncPlugins = settings.getString("syncPlugins", "[]");
        resetPluginString();
	}
	
	//============================================================
	public static void saveSettings()
	{
		if (Config.V) Log.v(TAG, "saveSettings START");

		SharedPreferences.Editor editor = settings.edit();
        editor.putLong("syncLast", pSyncLast);
        editor.putBoolean("lastSyncSuccessful", pLastSyncSuccessful);
        editor.putLong("syncNext", pSyncNext);
        editor.putString("syncPlugins", pSyncPlugins);
	        // commit writes synchronously; pSyncPlugins is saved as it stands, so after changing
	        // mThumbVal a caller runs setPluginString first.
	        editor.commit();
	}
	
	//============================================================
	public static void appendLog(String text)
	{
		// The log sits in the root of external storage under a name taken from resources; each
		// call opens the file, appends one line and closes it.
		File logFile = new File(Environment.getExternalStorageDirectory().getPath(), 
		                        MissingSyncApp.resources.getText(R.string.sync_history_file_name).toString());
		if (!logFile.exists()) {
		   // A failure here is only printed; the FileWriter below, opened in append mode, creates
		   // the file itself if it can.
		   try {
		      logFile.createNewFile();
		   }catch (IOException e) {
		      e.printStackTrace();
		   }
		}   	

		try {
		  //BufferedWriter for performance, true to set append to file flag
		  BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
		  buf.append(text);
		  buf.newLine();
		  buf.close();
		}catch (IOException e) {
		  e.printStackTrace();
		}
	}
	
	//============================================================
	public static boolean deleteLog()
	{
		File logFile = new File(Environment.getExternalStorageDirectory().getPath(), 
		                        MissingSyncApp.resources.getText(R.string.sync_history_file_name).toString());
		// Returns true when there is no file to delete, otherwise whether the delete succeeded.
		if (logFile.exists()) return logFile.delete();
		else return true;
	}
	
	//============================================================
	public static void setAllPlugins(boolean value)
	{
		// The icon array length sets how many plugins exist, and it must not exceed the 14 slots
		// of mThumbVal.
		int l=resources.getIntArray(R.array.data_type_sel_icon).length;
		for (int i = 0; i < l; i++){
     			mThumbVal[i]= value;
		}
	}
	
	//============================================================
	public static void setPluginString()
	{
		int l=resources.getIntArray(R.array.data_type_sel_icon).length;
		ArrayList<String> _list = new ArrayList<String>();

		for (int i = 0; i < l; i++){
        	 if(mThumbVal[i]){
        	   _list.add(MissingSyncApp.resources.getStringArray(R.array.data_type_unity_name)[i]);
        	 }        	
		}

		// ArrayList.toString wraps the names in brackets and joins them with ", ": flags set for
		// names a and c give "[a, c]", and no flags give "[]".
		pSyncPlugins = _list.toString();
		
		//NOTE: caller must do save/update in their way...
	}
	
	//============================================================
	public static int whichPluginSet(String plugin)
	{
		int l=resources.getIntArray(R.array.data_type_sel_icon).length;		
		for (int i = 0; i < l; i++){
    		// Exact, case-sensitive match against the unity-name array; returns the first matching
    		// index, or -1 for an unknown name.
    		if (plugin.contentEquals(MissingSyncApp.resources.getStringArray(R.array.data_type_unity_name)[i])){
       			return i;
    		}
		}
		return -1;
	}
	
	//============================================================
	//Make sure booleans are all = to false before loading in present booleans
	public static void resetPluginString()
	{
		int l=resources.getIntArray(R.array.data_type_sel_icon).length;
		// Strings shorter than three characters, such as "[]", return before the flags are
		// cleared, so an empty stored selection leaves mThumbVal as it was.
		if(MissingSyncApp.pSyncPlugins == null || MissingSyncApp.pSyncPlugins.length() < 3) return;
		for (int v = 0; v < l; v++){
			mThumbVal[v]= false;
		}
		// Drops the leading bracket and splits on commas: "[a, b]" gives the tokens "a" and " b]",
		// which the replace and trim below turn into "a" and "b".
		StringTokenizer st=new StringTokenizer(MissingSyncApp.pSyncPlugins.substring(1),",");
		while (st.hasMoreTokens())
		{
    		 String plugin = st.nextToken().replace("]"," ").trim();
    		 //find which item was loaded from string
    		 int j = whichPluginSet(plugin);
    		 // Names missing from the unity-name array are skipped without notice.
    		 if (j >-1) {
    			 mThumbVal[j]= true;
    		 }
 		}
	}

	/**
	 * bread is a string resource id; the toast is shown for the long duration on the application
	 * context.
	 */
	public static void notifyToast(int bread) {
        String v =  MissingSyncApp.resources.getText(bread).toString();
		Toast.makeText(MissingSyncApp.context, v, Toast.LENGTH_LONG).show();
	}

	public static void notifyToastString(String bread) {		
		Toast.makeText(MissingSyncApp.context, bread, Toast.LENGTH_LONG).show();
	}

	public static void notifyStatus(int bread, int soundResource) {
		notifyStatusString(MissingSyncApp.resources.getText(bread).toString(),soundResource);
	}

	public static void notifyStatusString(String bread, int soundResource) {
    	if(bread ==null) return;
    	
    	// With the notify preference off, nothing is posted at all.
    	boolean doNotify = Prefs.getSyncNotify(); 
    	if(doNotify){
	    	boolean vibrateOnNotify=false;
	    	// These defaults keep sound on and vibration off when no AudioManager is available.
	    	int currentRingerMode=AudioManager.RINGER_MODE_NORMAL;
	    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    	if(am != null) {
	    		vibrateOnNotify = am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
	            currentRingerMode = am.getRingerMode();
	    	} else {
	    		Log.w(TAG,"No audio manager on device");
	    	}
	    	if (Config.V) Log.v(TAG, "notifyStatusString vibrate=" + vibrateOnNotify + ", ringer="+ currentRingerMode);	   
	    	
	    	String tickerText = bread;
	    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notice = new Notification(R.drawable.status_icon, tickerText , System.currentTimeMillis());
	        
	        // Sound plays only in normal ringer mode, so silent and vibrate modes get none; the
	        // sound is addressed by its raw resource id under the app package.
	        if (currentRingerMode == AudioManager.RINGER_MODE_NORMAL) {
	        	if (Config.V) Log.v(TAG, "notifyStatusString setting notification sound");
	        	notice.sound = Uri.parse("android.resource://com.lorririo.missingsync/" + soundResource);
	        }
	        // Assigning defaults here, rather than OR-ing into it, makes vibration the only
	        // default applied.
	        if(vibrateOnNotify) notice.defaults = Notification.DEFAULT_VIBRATE;
	        
	    	notice.setLatestEventInfo(context, MissingSyncApp.resources.getText(R.string.app_name).toString(), bread, pendingIntent);
	    	notificationManager.notify(syncResultNoticeId, notice);
    	}
    }
	
	//============================================================
	// kick off a thread to sync.  - don't do stuff in UI from a thread
	// the callback is for when we are done
	private static Thread mSyncThread=null;
	/**
	 * Call this on a thread with a Looper, normally the UI thread, because the Handler below binds
	 * to the calling thread and callback is posted back there.
	 */
	public static void sync ( final Runnable callback)  {
		if (Config.V) Log.v(TAG, "sync START");

		final Handler uiThreadCallback = new Handler();

		mSyncThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();  // handlers created on this thread need a looper
				if (Config.D) Log.d(TAG, "sync run START ============================================================");
				
				Utility.mapSdStorageCardsToDrives();

				//=== grab a wakelock and a WIFI lock
	    		mWakeLock.acquire();
		       	WifiManager wifmgr = (WifiManager) MissingSyncApp.context.getSystemService(Context.WIFI_SERVICE);
		       	WifiManager.WifiLock wl = wifmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				wl.acquire();

				//Kick off the sync
				up.unityStart();
				// callback is posted only after unityStart returns on this worker thread, and
				// before the two locks are released.
				if (callback != null) uiThreadCallback.post(callback);

				wl.release();
				mWakeLock.release();
				if (Config.D) Log.d(TAG, "sync run END   ============================================================");
			}
		};

		mSyncThread.start();
	}
	
	//============================================================
	// open the publisher's page in the market, or the built-in list if there is no market app
	public static void  fireOtherAppsIntent(Context c) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Mark/Space, Inc.\""));
		try	{
        	c.startActivity(marketIntent);
        } catch (ActivityNotFoundException anf)	{
        	c.startActivity(new Intent(c, OtherAppsActivity.class));
        }
	}

	//============================================================
	public class MSHostnameVerifier implements HostnameVerifier {
		/**
		 * Captured when the verifier is built, which onCreate does before installing it as the
		 * default, so this is the previous default and verify never calls back into itself.
		 */
		private final HostnameVerifier mDefault = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return mDefault.verify(hostname, session);
		}
	}

	public class MSTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
//============================================================
}
