package com.lorririo.missingsync.util;

import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.test.Config;

import java.io.File;

/**
 * Asks the media scanner to pick up ringtones that a sync wrote to the ringtones folder of
 * external storage, so they show up in the ringtone pickers.
 */
public class RingtoneTickler {
	private static final String TAG = "RingtoneTickler";

	private static final String PREF_KEY_LAST_SCAN = "ringtones_scanned";

	//============================================================
	// true when the folder or a file in it changed since the last scan
	public static boolean isScanNeeded() {
		File dir = getRingtonesDir();
		File[] files = dir.listFiles();
		if (files == null) return false;
		long lastScan = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context).getLong(PREF_KEY_LAST_SCAN, 0);
		if (dir.lastModified() > lastScan) return true;
		for (File f : files) {
			if (f.lastModified() > lastScan) return true;
		}
		return false;
	}

	//============================================================
	public static void tickleRingtones() {
		File[] files = getRingtonesDir().listFiles();
		if (files == null) return;
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getPath();
		if (Config.D) Log.d(TAG, ".tickleRingtones scanning " + paths.length + " files");
		MediaScannerConnection.scanFile(MissingSyncApp.context, paths, null, null);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context).edit();
		editor.putLong(PREF_KEY_LAST_SCAN, System.currentTimeMillis());
		editor.commit();
	}

	private static File getRingtonesDir() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES);
	}
}
