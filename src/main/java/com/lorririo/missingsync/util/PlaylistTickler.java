/*
 * Finds the playlist files in the music folder of external storage and hands their paths to
 * MediaScannerConnection. It stores the time of that request in the default shared preferences.
 * isScanNeeded compares each playlist's modification time against that stored time, so a caller
 * can check it before calling ticklePlaylists.
 */
package com.lorririo.missingsync.util;

import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.test.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Asks the media scanner to pick up playlist files (.m3u, .pls, .wpl) that a sync wrote to the
 * music folder of external storage, so music players list them.
 */
public class PlaylistTickler {
	private static final String TAG = "PlaylistTickler";

	private static final String PREF_KEY_LAST_SCAN = "playlists_scanned";

	//============================================================
	// true when a playlist file changed since the last scan
	public static boolean isScanNeeded() {
		// With no stored time the default is 0, so on the first check any existing playlist counts
		// as changed.
		long lastScan = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context).getLong(PREF_KEY_LAST_SCAN, 0);
		for (File f : getPlaylists()) {
			if (f.lastModified() > lastScan) return true;
		}
		return false;
	}

	//============================================================
	public static void ticklePlaylists() {
		ArrayList<File> playlists = getPlaylists();
		String[] paths = new String[playlists.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = playlists.get(i).getPath();
		if (Config.D) Log.d(TAG, ".ticklePlaylists scanning " + paths.length + " files");
		// With no MIME types and no listener, the scan is only requested. The time stored next is
		// the time of the request, not of the scan finishing.
		MediaScannerConnection.scanFile(MissingSyncApp.context, paths, null, null);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context).edit();
		// The time is stored even when no paths were found. A playlist written after this moment
		// makes isScanNeeded true again.
		editor.putLong(PREF_KEY_LAST_SCAN, System.currentTimeMillis());
		editor.commit();
	}

	private static ArrayList<File> getPlaylists() {
		ArrayList<File> playlists = new ArrayList<File>();
		File[] files = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).listFiles();
		// listFiles gives null when the folder is missing or can't be listed. The empty list then
		// makes isScanNeeded false and makes ticklePlaylists request a scan of zero paths.
		if (files == null) return playlists;
		for (File f : files) {
			// Lowercasing first lets "MIX.M3U" match as well as "mix.m3u".
			String name = f.getName().toLowerCase();
			if (name.endsWith(".m3u") || name.endsWith(".pls") || name.endsWith(".wpl"))
				playlists.add(f);
		}
		return playlists;
	}
}
