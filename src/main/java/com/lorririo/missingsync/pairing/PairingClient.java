package com.lorririo.missingsync.pairing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.R;
import com.lorririo.test.Config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Pairing with the desktop. The phone listens, the desktop connects and sends one line:
 * {"name":"<desktop name>","address":"<host>:<port it serves syncs on>","key":"<key it shows>"}.
 * Over WiFi the key must equal the one the user typed; over USB the line comes without a key.
 * What pairing yields is kept in the default preferences, so it survives a restart.
 */
public class PairingClient {
	private static final String TAG = "PairingClient";

	//============================================================
	private static final int PAIRING_PORT = 39154;
	/**
	 * MissingSync looks at the result 3 s after pair(), so the listener gives up before that.
	 */
	private static final int PAIRING_TIMEOUT = 2500;

	private static final String KEY_PAIRING_NAME = "pairingName";
	private static final String KEY_PAIRING_ADDRESS = "pairingAddress";
	// Prefs stores the chosen device under this key as well
	private static final String KEY_BLUETOOTH_NAME = "bluetoothName";

	private static PairingClient sInstance = null;

	private String mTemporaryKey = "";

	//============================================================
	public static synchronized PairingClient getInstance() {
		if (sInstance == null) sInstance = new PairingClient();
		// a pairing made in an earlier run is in the preferences
		MissingSyncApp.pIsPaired = sInstance.isPaired();
		return sInstance;
	}

	//============================================================
	public void setTemporaryKey(String key) {
		mTemporaryKey = key;
	}

	/**
	 * Listens in the background for the desktop showing the temporary key. The result is in
	 * MissingSyncApp.pIsPaired, and a toast tells it.
	 */
	public void pair() {
		if (Config.V) Log.v(TAG, ".pair");
		final String key = mTemporaryKey;
		if (key.length() == 0) {
			toast(MissingSyncApp.resources.getText(R.string.no_temp_key).toString());
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String line = listenForDesktop();
				if (line == null)
					toast(MissingSyncApp.resources.getText(R.string.pairing_server_unreachable).toString());
				else if (!key.equals(getField(line, "key")) || !store(line))
					toast(MissingSyncApp.resources.getText(R.string.pairing_protocol_err).toString());
				else
					toast(MissingSyncApp.resources.getText(R.string.pairing_info).toString() + " " + getPairingName());
			}
		}.start();
	}

	public void unpair() {
		if (Config.V) Log.v(TAG, ".unpair");
		SharedPreferences.Editor editor = prefs().edit();
		editor.remove(KEY_PAIRING_NAME);
		editor.remove(KEY_PAIRING_ADDRESS);
		editor.commit();
		MissingSyncApp.pIsPaired = false;
	}

	public boolean isPaired() {
		return getPairingName() != null;
	}

	public String getPairingName() {
		return prefs().getString(KEY_PAIRING_NAME, null);
	}

	/**
	 * host:port of the paired desktop's sync service
	 */
	public String getPairingAddress() {
		return prefs().getString(KEY_PAIRING_ADDRESS, null);
	}

	public String getBluetoothName() {
		return prefs().getString(KEY_BLUETOOTH_NAME, null);
	}

	public void setBluetoothName(String name) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(KEY_BLUETOOTH_NAME, name);
		editor.commit();
	}

	/**
	 * The line the desktop sent over the USB tether; the cable is the proof, so no key is asked.
	 */
	public boolean setUsbTetherPairing(String tetherInfo) {
		if (Config.D) Log.d(TAG, ".setUsbTetherPairing " + tetherInfo);
		return tetherInfo != null && store(tetherInfo);
	}

	//============================================================
	private String listenForDesktop() {
		ServerSocket listenSocket = null;
		Socket socket = null;
		String line = null;
		try {
			listenSocket = new ServerSocket(PAIRING_PORT);
			listenSocket.setSoTimeout(PAIRING_TIMEOUT);
			socket = listenSocket.accept();
			socket.setSoTimeout(PAIRING_TIMEOUT);
			line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			if (Config.D) Log.d(TAG, "pairing data from desktop: " + line);
		} catch (IOException e) {
			Log.e(TAG, "no pairing from desktop: " + e.getMessage());
		} finally {
			try {
				if (socket != null) socket.close();
				if (listenSocket != null) listenSocket.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return line;
	}

	// keeps name and address of the desktop's pairing line; false if the line is not one
	private boolean store(String line) {
		String name = getField(line, "name");
		String address = getField(line, "address");
		if (name == null || address == null) return false;
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(KEY_PAIRING_NAME, name);
		editor.putString(KEY_PAIRING_ADDRESS, address);
		editor.commit();
		MissingSyncApp.pIsPaired = true;
		return true;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
	}

	private static String getField(String line, String field) {
		try {
			return new JSONObject(line).optString(field, null);
		} catch (JSONException e) {
			return null;
		}
	}

	// toasts are shown on the main thread
	private static void toast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				MissingSyncApp.notifyToastString(text);
			}
		});
	}
}
