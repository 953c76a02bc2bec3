package com.lorririo.missingsync.unity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lorririo.missingsync.MissingSync;
import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.Prefs;
import com.lorririo.missingsync.R;
import com.lorririo.test.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class UnityConnection
{
	private final static String TAG = "UnityConnection";

	private static Context context = null;
	private State bluetoothState;
	private State wifiState;
	private State usbTetherState;
	private int syncReason;
	private Type syncType;
	private CharSequence[] dialogList;

	private BluetoothConnection mBtc = null;
	private UsbTetherConnection mUtc = null;
	private BluetoothDevice btd = null;
	private UsbConnection mUsb = null;

	private final static int mUsbListeningPort = 39154;

	// Disallow clone
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

    // Handle the enums
    public enum State
    {
        DISABLED, UNAVAILABLE, DISCONNECTED, CONNECTED, AVAILABLE
    };
    public enum Type
    {
        TYPE_WIFI, TYPE_BLUETOOTH, TYPE_DIALOG, TYPE_USB_TETHER
    };

	// Singleton implementation
	private static UnityConnection _instance = null;
	private UnityConnection(Context c)
	{
		syncReason = 0;
		context = c;
		mBtc = new BluetoothConnection();
			
		if( Integer.parseInt( Build.VERSION.SDK ) >= Build.VERSION_CODES.FROYO )
		{
			// Create tethering framework only if version >= 8
			mUtc = new UsbTetherConnection();
		}
		
		mUsb = new UsbConnection();
	}
	
	public static synchronized UnityConnection getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new UnityConnection(context);
		}

		return _instance;
	}

	public boolean isSyncPossible(boolean interactive)
	{
		if(Config.V)Log.v(TAG, ".isSyncPossible");
		
		if( MissingSyncApp.sDeviceUniqueId.equals(MissingSyncApp.sEmulatorTelephonyId) )
		{
			syncType = Type.TYPE_WIFI;
			return true;
		}
		
		String cardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_SHARED.equals(cardState))
		{
			syncType = null;
			syncReason = R.string.sync_sdcard_mounted;
			return false;
		}

		syncReason = 0;

		wifiState           = getWifiConnectionState();
		if(Config.V)Log.v(TAG, ".isSyncPossible wifiState is: "+wifiState);
		bluetoothState      = getBluetoothConnectionState();
		if(Config.V)Log.v(TAG, ".isSyncPossible bluetoothState is: "+bluetoothState);
		
		int availableMethodCount = 0;
		if (wifiState == State.CONNECTED)
		{
			availableMethodCount++;
		}
		if (bluetoothState == State.CONNECTED)
		{
			availableMethodCount++;
		}

		if(Config.V)Log.v(TAG, ".isSyncPossible available methods="+availableMethodCount);
		if (availableMethodCount > 1)
		{
			if (interactive && MissingSyncApp.activity != null)
			{
				if (wifiState == State.CONNECTED && MissingSyncApp.pc.isPaired() && bluetoothState == State.CONNECTED)
				{
					if (Config.D) Log.d(TAG, ".isSyncPossible building dialog");
					ArrayList<CharSequence> list;

					list = new ArrayList<CharSequence>();
					if (wifiState == State.CONNECTED)
					{
						list.add("WiFi");
					}
					if (bluetoothState == State.CONNECTED)
					{
						list.add("Bluetooth");
					}
					dialogList = new CharSequence[list.size()];
					dialogList = list.toArray(dialogList);

					final AlertDialog.Builder builder = new AlertDialog.Builder(MissingSyncApp.activity);
					builder.setTitle(R.string.bt_choose_method);
					builder.setItems(dialogList, (MissingSync) MissingSyncApp.activity);
					builder.show();
					syncType = Type.TYPE_DIALOG;
					return true;
				}
				else if (bluetoothState == State.CONNECTED)
				{
					syncType = Type.TYPE_BLUETOOTH;
					return true;
				}
			}
			else
			{
				if (bluetoothState == State.CONNECTED)
				{
					syncType = Type.TYPE_BLUETOOTH;
					return true;
				}
				else if (wifiState == State.CONNECTED)
				{
					if (MissingSyncApp.pc.isPaired() && Prefs.getWiFi()) {
						syncType = Type.TYPE_WIFI;
						return true;
					}
					else
						return false;
				}
			}
			return false;
		}
		else if (availableMethodCount == 1)
		{
			if (wifiState == State.CONNECTED)
			{
				if (MissingSyncApp.pc.isPaired())
					syncType = Type.TYPE_WIFI;
				else
				{
					syncReason = R.string.need_pairing;
					return false;
				}
			}
			else if (bluetoothState == State.CONNECTED)
			{
				syncType = Type.TYPE_BLUETOOTH;
			}
			else if (usbTetherState == State.AVAILABLE)
			{
				syncType = Type.TYPE_USB_TETHER;
			}

			return true;
		}

		// Must assign sync reason if we get here.
		syncReason = R.string.sync_no_connection_available;
		return false;
	}

	public int getReason()
	{
		if(Config.V)Log.v(TAG, ".getReason");
		return syncReason > 0 ? syncReason : syncReason;
	}

	public Type getConnectionType()
	{
		if(Config.V)Log.v(TAG, ".getConnectionType: " + syncType);
		return syncType;
	}

	public void setConnectionType(Type type)
	{
		syncType = type;
	}

	public void setConnectionTypeFromDialogItem(int methodItem)
	{
		if(Config.V)Log.v(TAG, ".setConnectionTypeFromDialogItem: " + methodItem);
		if (dialogList != null)
		{
			String string = dialogList[methodItem].toString();
			if(Config.V)Log.v(TAG, ".setConnectionTypeFromDialogItem: string=" + string);
			if (string.matches("WiFi"))
			{
				syncType = Type.TYPE_WIFI;
			}
			else if (string.matches("Bluetooth"))
			{
				syncType = Type.TYPE_BLUETOOTH;
			}
			else if (string.matches("USB"))
			{
				syncType = Type.TYPE_USB_TETHER;
			}
		}
		if(Config.V)Log.v(TAG, ".setConnectionTypeFromDialogItem: type=" + syncType);
	}

	// returns the sync string for the selected connection
	public String getConnectionName()
	{
		String s = "";

		if(Config.V)Log.v(TAG, ".getConnectionName");
		
		switch(syncType)
		{
			case TYPE_WIFI:
				s = MissingSyncApp.resources.getText(R.string.syncing_wifi).toString() + " " +
					MissingSyncApp.pc.getPairingName() + "...";
				break;
				
			case TYPE_USB_TETHER:
				s = MissingSyncApp.resources.getText(R.string.syncing_tether).toString();
				break;

			case TYPE_BLUETOOTH:
				s = MissingSyncApp.resources.getText(R.string.syncing_bt).toString() + " " +
					MissingSyncApp.pc.getBluetoothName() + "...";
				break;
		}
		
		return s;
	}

	public BluetoothSocket getBluetoothSocket()
	{
		if(Config.V)Log.v(TAG, ".getBluetoothSocket");
		return mBtc.getBluetoothSocket();
	}

	public boolean usbTether()
	{
		if(Config.V)Log.v(TAG, ".usbTether");
		return false;
	}

	public boolean usbUntether()
	{
		if(Config.V)Log.v(TAG, ".usbTether");
		if( Integer.parseInt( Build.VERSION.SDK ) < Build.VERSION_CODES.FROYO )
		{
			return false;
		}
		else
		{
			return mUtc.untether();
		}
	}

	public State usbState()
	{
		return mUtc.mTetherState;
	}
	
	public ArrayList<String> getBluetoothBondedDeviceList()
	{
		if(Config.V)Log.v(TAG, ".getBluetoothBondedDeviceList");
		ArrayList<String> bondedDeviceList;
		
		if( MissingSyncApp.sDeviceUniqueId.equals(MissingSyncApp.sEmulatorTelephonyId) )
		{
			bondedDeviceList = new ArrayList<String>();
			bondedDeviceList.clear();
			bondedDeviceList.add("Pick One");
			bondedDeviceList.add("Pick Two");
			bondedDeviceList.add("Pick Three");
		}
		else
		{
			bondedDeviceList = mBtc.getBluetoothBondedDeviceList();
		}
		
		return bondedDeviceList;
	}

	private State getWifiConnectionState()
	{
		if(Config.V)Log.v(TAG, ".getWifiConnectionState");
		State state;

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		switch (wm.getWifiState())
		{
			case WifiManager.WIFI_STATE_DISABLED:
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_UNKNOWN:
				state = State.DISABLED;
				break;

			default:
				if (MissingSyncApp.pc.isPaired() && !Prefs.getWiFi())
					state = State.DISABLED;
				else {
					ConnectivityManager cm = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					state = ni.isConnected() ? State.CONNECTED : !ni.isAvailable() ? State.UNAVAILABLE
							: State.DISCONNECTED;
				}
				break;
		}

		return state;
	}

	private State getBluetoothConnectionState()
	{
		if(Config.V)Log.v(TAG, ".getBluetoothConnectionState");
		State state;

		if (!Prefs.getBluetooth())
			state = State.UNAVAILABLE;
		else {
			state = mBtc.getBluetoothState();
		}

		return state;
	}
	
	private State getUsbTetherState()
	{
		State state;
		
		if(Config.V)Log.v(TAG, ".getUsbTetherState");
		if( Integer.parseInt( Build.VERSION.SDK ) < Build.VERSION_CODES.FROYO )
		{
			state = State.UNAVAILABLE;
		}
		else
		{
			state = mUtc.getTetherState();
		}
		
		return state;
	}

	private class BluetoothConnection
	{
		private final static String TAG = "BluetoothConnection";

		private final UUID desktopUUID = UUID.fromString("a65a1c28-47ea-453f-a632-404b5a84ef0b");

		private BluetoothAdapter ba;

		private ArrayList<String> baDeviceNames; // names of devices for
												// getBluetoothBondedDeviceList

		// ///////////////////////////////////////////////////////////////////////////////////////
		// Bluetooth portion

		public BluetoothConnection()
		{
			if(Config.V)Log.v(TAG, ".init");
			ba = BluetoothAdapter.getDefaultAdapter();
			baDeviceNames = new ArrayList<String>();
		}

		// look for the selected desktop among the bonded devices and
		// collect the names of all bonded devices
		public State getBluetoothState()
		{
			if(Config.V)Log.v(TAG, ".getBluetoothState");
			State state = State.DISABLED;
			baDeviceNames.clear();

			if (ba != null && ba.isEnabled())
			{
				Set<BluetoothDevice> devices = ba.getBondedDevices();
				if(Config.V)Log.v(TAG, devices.size() + " paired BT devices found.");
				if (devices.size() != 0)
				{
					Iterator<BluetoothDevice> iterator = devices.iterator();
					boolean foundOurSelectedDevice = false;

					while (iterator.hasNext())
					{
						BluetoothDevice baDevice;

						baDevice = iterator.next();
						if (baDevice.getName() == null) continue; // no name to list or choose it by
						baDeviceNames.add(baDevice.getName());
						if (baDevice.getName().equals(MissingSyncApp.pc.getBluetoothName())
								&& baDevice.getBondState() == BluetoothDevice.BOND_BONDED)
						{
							if(Config.D)Log.d(TAG, "bonded with:" + baDevice.getName());
							btd = baDevice; // remember this info
							foundOurSelectedDevice = true;
						}
					}

					state = foundOurSelectedDevice ? State.CONNECTED : State.DISCONNECTED;
				}
				else
				{
					state = State.UNAVAILABLE;
				}
			}
			else
			{
				if(Config.D)Log.d(TAG, ".getBluetoothState: bluetooth is disabled.");
			}

			return state;
		}

		// refresh and return the list of bonded device names collected in getBluetoothState()
		public ArrayList<String> getBluetoothBondedDeviceList()
		{
			getBluetoothState();
			
			return this.baDeviceNames;
		}

		// create an RFCOMM socket to the desktop's service record on the selected device
		public BluetoothSocket getBluetoothSocket()
		{
			if(Config.V)Log.v(TAG, "getBluetoothSocket");
			BluetoothSocket bts = null;
			try
			{
				bts = btd.createRfcommSocketToServiceRecord(desktopUUID);
			}
			catch (IOException e)
			{
				Log.e(TAG, "unable to get bluetooth socket:" + e.getMessage());
				e.printStackTrace();
			}

			return bts;
		}
	}
	
	private class UsbTetherConnection {
		private final static String TAG = "UsbTetherConnection";
		private String					mUsbIface;
		private int						mOnReceiveCount;
		private BroadcastReceiver		mTetherChangeReceiver;
		private State					mTetherState;
		
		// ///////////////////////////////////////////////////////////////////////////////////////
		// USB Tethering portion

		/**
		 *  Iterate through all tetherable interfaces looking for a USB one, and if found, register for updates.
		 */
		UsbTetherConnection() {
			if(Config.V)Log.v(TAG, ".init");
			if( Integer.parseInt( Build.VERSION.SDK ) >= Build.VERSION_CODES.FROYO )
			{
				/**
				 *  Start by assuming tethering is unavailable. If we do not register successfully, this
				 *  will remain so. Otherwise, if we are registered for updates, we'll let the updates
				 *  set the state for us.
				 */
				mTetherState = State.UNAVAILABLE;
				ConnectivityManager cm = (ConnectivityManager) MissingSyncApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				String[] usbRegexs = cm.getTetherableUsbRegexs();
				String[] available = cm.getTetherableIfaces();
				mUsbIface = findIface( available, usbRegexs );
				if(Config.V)Log.v(TAG, ".init mUsbIface="+mUsbIface);
				if( mUsbIface != null ) {
					// make sure we encounter the broadcasts from the connectivity manager
					IntentFilter ifilter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
					mTetherChangeReceiver = new TetherChangeReceiver();
					Intent intent = MissingSyncApp.context.registerReceiver( mTetherChangeReceiver, ifilter );

					/**
					 * The broadcast returned on registration carries the current state. Without it,
					 * tethering support is turned off.
					 */
					if( intent != null ) {
						mTetherChangeReceiver.onReceive( MissingSyncApp.context, intent );
					} else {
						Log.e( TAG, "error setting up tethering support" );
						mUsbIface = null;
					}
				}
			}
		}

		
		/**
		 *  State will be unavailable if we could not register for change updates in the constructor.
		 *  Otherwise, will be whatever state was last reported to our TetherChangeReceiver.
		 */
		State getTetherState() {
			if(Config.V)Log.v(TAG, ".getTetherState mUsbIface="+mUsbIface);
			return (mUsbIface == null) ? State.UNAVAILABLE : mTetherState;
		}

		/**
		 *  We know from a previous call to the constructor that a tethering connection can be made.
		 *  So we simply try to initiate the connection here. The receiver for the change broadcasts
		 *  will be notified if the result was positive.
		 *  @return  True if the connection attempt appears to have succeeded, false if not.
		 */
		boolean tether() {
			boolean result = false;
			if(Config.V)Log.v(TAG, ".tether");
			ConnectivityManager cm = (ConnectivityManager) MissingSyncApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mOnReceiveCount = 0;
			try {
				result = (cm.tether(mUsbIface) == 0);
			} catch(Exception e) {
				// on error we simply return false
				return( result );
			}
			if(Config.V)Log.v(TAG, ".tether returning "+result);
			return( result );
		}
	
		/**
		 *  Untethers the USB interface if one is known; otherwise refreshes the state from the
		 *  connectivity manager.
		 */
		boolean untether() {
			ConnectivityManager cm = (ConnectivityManager) MissingSyncApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);

			String[] tethered = cm.getTetheredIfaces();
			if( mUsbIface == null ) {
				String[] available = cm.getTetherableIfaces();
				String[] errored   = cm.getTetheringErroredIfaces();
				updateState( available, tethered, errored );
			} else if( cm.untether( mUsbIface ) != 0 ) {
				return false;
			}
			
			return true;
		}
	
		/**
		 *  Iterate through the supplied tethered, available and errored list looking for our designated
		 *  tether interface, and updating our state if we find it.
		 *  @param available  List of interfaces currently available for tethering.
		 *  @param tethered   List of interfaces currently tethered with.
		 *  @param errored    List of interfaces currently erroring.
		 */
		private void updateState( Object[] available, Object[] tethered, Object[] errored )
		{
			if(Config.V)Log.v(TAG, ".updateState - count="+mOnReceiveCount );
			boolean usbTethered = false;
			boolean usbAvailable = false;
			boolean usbErrored = false;

			if( mUsbIface != null ) {
				ConnectivityManager cm = (ConnectivityManager) MissingSyncApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				for (Object avail : available) {
					String iface = (String) avail;
					if (iface.matches(mUsbIface))
						usbAvailable = true;
				}
				for (Object tether : tethered) {
					String iface = (String) tether;
					if (iface.matches(mUsbIface))
						usbTethered = true;
				}
				for (Object error : errored) {
					String iface = (String) error;
					if (iface.matches(mUsbIface)) {
						Log.e(TAG, "USB tethering connection in error: " + cm.getLastTetherError(iface));
						usbErrored = true;
					}
				}
				
				if(Config.V)Log.v(TAG, ".updateState tether="+usbTethered+" avail="+usbAvailable+" error="+usbErrored );
				if( usbTethered == true ) {
					// the desktop may take up to 30 s to connect, so it is awaited off the main thread
					new Thread(new Runnable() {
						public void run() {
							// one listener at a time, as on the main thread: a second would find the port taken
							synchronized (UsbTetherConnection.this) {
								if(bindListenerForDesktop()) {
									Log.e(TAG, ".updateState USB tether CONNECTED");
									mTetherState = State.CONNECTED;
								} else {
									Log.e(TAG, "Unable to bind socket for listening to desktop");
									mTetherState = State.UNAVAILABLE;
								}
							}
						}
					}).start();
				} else if( usbAvailable == true ) {
					mTetherState = State.AVAILABLE;
				} else if( usbErrored == true ) {
					mTetherState = State.DISCONNECTED;
				} else {
					mTetherState = State.UNAVAILABLE;
				}
			}
		}

		/**
		 *  Sit and wait for a reverse TCP connection from our desktop app.
		 *  After the desktop connects, read the first line it writes to us and use that as a pairing
		 *  info string for the current connection.
		 */
		private boolean bindListenerForDesktop() {
			boolean result = false;
			if(Config.V)Log.v(TAG, ".bindListenerForDesktop");
			
			ServerSocket listenSocket = null;
			Socket socket = null;
			BufferedReader in = null;
			
			try {
				NetworkInterface ni = NetworkInterface.getByName(mUsbIface);
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				InetAddress localIp = null;
				
				if( ips.hasMoreElements() ) {
					// take the first address of the interface
					localIp = ips.nextElement();
					if(Config.D)Log.d(TAG, "IP: "+localIp.toString() );
				}
				
				// listen for a connection from desktop
				listenSocket = new ServerSocket(mUsbListeningPort,1,localIp);
				listenSocket.setSoTimeout(30000);
				socket = listenSocket.accept();
				
				if(socket != null) {
					// get the tethering info line from the desktop and store it.
					in =  new BufferedReader(new InputStreamReader(socket.getInputStream()));						
					String tetherInfo = in.readLine();
					if(Config.D)Log.d(TAG, "tether data from desktop: "+tetherInfo);
					result = MissingSyncApp.pc.setUsbTetherPairing(tetherInfo);					
				} else {
					Log.w(TAG, "no connection received from desktop on "+mUsbIface);
				}

			} catch( SocketException e ) {
				Log.e(TAG, "unable to determine local address on "+mUsbIface+":"+e.getMessage() );
			} catch( IOException e )  {
				Log.e(TAG, "unable to bind socket on "+mUsbIface+":"+e.getMessage() );
			} finally {
				try {
					if( in != null) {
						in.close();
					}
					if(socket != null) {
						socket.close();
					}
					if( listenSocket != null ) {
						listenSocket.close();
					}
				} catch( IOException e ) {
					// ignore
				}
			}
			
			return result;
		}
		
		/**
		 *  Iterate through the supplied list of all tetherable interfaces looking for a USB one.
		 *  Return a string with its name if we find it, null otherwise.
		 */
		private String findIface( String[] ifaces, String[] regexs ) {
			if(Config.V)Log.v(TAG, ".findIface START");
			for( String iface : ifaces ) {
				if(Config.V)Log.v(TAG, ".findIface INTERFACE="+iface);
				for( String regex : regexs ) {
					if(Config.V)Log.v(TAG, ".findIface checking("+iface+") against ("+regex+")");
					if( iface.matches( regex ) ) {
						return iface;
					}
				}
			}
			return null;
		}

		/**
		 *  Monitors USB connectivity intent changes
		 */
		private class TetherChangeReceiver extends BroadcastReceiver {
			@Override
			public void onReceive( Context content, Intent intent ) {
				if(Config.V)Log.v(TAG, ".onReceive intent="+intent.toString());
				mOnReceiveCount++;
				if( intent.getAction().equals("android.net.conn.TETHER_STATE_CHANGED") ) {
					ArrayList<String> availableList = intent.getStringArrayListExtra("availableArray");
					ArrayList<String> tetherList    = intent.getStringArrayListExtra("activeArray");
					ArrayList<String> errorList     = intent.getStringArrayListExtra("erroredArray");
					updateState( availableList.toArray(), tetherList.toArray(), errorList.toArray() );
				}
			}
		}
	}
	
	private class UsbConnection {
		private final static String TAG = "UsbConnection";
		private BroadcastReceiver		mBatteryChangeReceiver;
		private State mUSBState;

		// ///////////////////////////////////////////////////////////////////////////////////////
		// USB portion
		UsbConnection() {
			if(Config.V)Log.v(TAG, ".init");
			mUSBState = State.UNAVAILABLE;

			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			mBatteryChangeReceiver = new BatteryChangeReceiver();
			Intent intent = MissingSyncApp.context.registerReceiver(mBatteryChangeReceiver, ifilter);
			if (intent != null) {
				mBatteryChangeReceiver.onReceive(MissingSyncApp.context, intent);
			} else {
				Log.e(TAG, "error setting up battery change support");
			}
		}

		State getUSBState() {
			return mUSBState;
		}

		private void updateState(State newState) {
			if(Config.V)Log.v(TAG, ".updateState - newState="+newState);
			mUSBState = newState;
		}

		private class BatteryChangeReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context content, Intent intent) {
				if(Config.V)Log.v(TAG, ".onReceive intent="+intent.toString());
				switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					if (Config.D)
						Log.d(TAG, "Plugged : AC");
					updateState(State.DISCONNECTED);
					break;

				case BatteryManager.BATTERY_PLUGGED_USB:
					if (Config.D)
						Log.d(TAG, "Plugged : USB");
					updateState(State.CONNECTED);
					break;

				default:
					updateState(State.DISCONNECTED);
					break;
				}
			}
		}
	}
}
