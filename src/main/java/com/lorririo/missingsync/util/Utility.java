package com.lorririo.missingsync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lorririo.test.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers: the device id sent to the desktop, the storage roots a sync may use, and the
 * time texts of the sync log.
 */
public class Utility {
	private static final String TAG = "Utility";

	private static final String PREF_KEY_DEVICE_UUID = "device_uuid";

	/**
	 * Roots of the mounted storage cards, filled by mapSdStorageCardsToDrives.
	 */
	public static ArrayList<String> sDrives = new ArrayList<String>();

	//============================================================
	// ANDROID_ID when the device has one, else a random id made once and kept in the preferences
	public static String getUUIDForDevice(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			id = prefs.getString(PREF_KEY_DEVICE_UUID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_KEY_DEVICE_UUID, id);
				editor.commit();
			}
		}
		if (Config.V) Log.v(TAG, ".getUUIDForDevice " + id);
		return id;
	}

	//============================================================
	public static void mapSdStorageCardsToDrives() {
		sDrives.clear();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			sDrives.add(Environment.getExternalStorageDirectory().getPath());
		if (Config.V) Log.v(TAG, ".mapSdStorageCardsToDrives " + sDrives);
	}

	//============================================================
	// local time, for the sync log
	public static String getCurrentSystemTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	//============================================================
	// the protocol's date form: yyyyMMddHHmmss in GMT
	public static String convertTimeMillisecondsToProtocolString(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}
}
