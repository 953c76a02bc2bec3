package com.lorririo.missingsync.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.Prefs;
import com.lorririo.missingsync.R;
import com.lorririo.test.Config;

import java.util.Date;

/**
 * Proximity sync: a sync started in the background once the chosen interval (in minutes) has
 * passed since the last one. The schedule is kept in MissingSyncApp.pSyncNext.
 */
public class ProximityHelper {
	private static final String TAG = "ProximityHelper";

	//============================================================
	// minutes <= 0 turns proximity sync off; it runs before the preference saves the new value
	public static void setProximity(int minutes) {
		if (Config.V) Log.v(TAG, ".setProximity " + minutes);
		if (minutes > 0)
			MissingSyncApp.pSyncNext = System.currentTimeMillis() + minutes * 60000L;
		else
			MissingSyncApp.pSyncNext = 0;
		MissingSyncApp.saveSettings();
	}

	//============================================================
	public static String getNextSyncDate() {
		int interval = Prefs.getProximityInterval();
		if (interval <= 0)
			return MissingSyncApp.resources.getText(R.string.proximity_off).toString();
		Date d = new Date(nextSyncTime(interval));
		return DateFormat.getTimeFormat(MissingSyncApp.context).format(d) + ", "
				+ DateFormat.getMediumDateFormat(MissingSyncApp.context).format(d);
	}

	//============================================================
	// true once the interval has passed; the next proximity sync is then one interval from now
	public static boolean isTimeToSync() {
		int interval = Prefs.getProximityInterval();
		if (interval <= 0) return false;
		long now = System.currentTimeMillis();
		if (now < nextSyncTime(interval)) return false;
		MissingSyncApp.pSyncNext = now + interval * 60000L;
		MissingSyncApp.saveSettings();
		if (Config.D) Log.d(TAG, ".isTimeToSync next at " + MissingSyncApp.pSyncNext);
		return true;
	}

	// a sync made in between moves the next one to an interval after it
	private static long nextSyncTime(int interval) {
		return Math.max(MissingSyncApp.pSyncNext, MissingSyncApp.pSyncLast + interval * 60000L);
	}
}
