/*
 * Counts app launches in the default preferences and, from the tenth on, shows a three-button
 * dialog on each launch until the user picks rate or never. Rate and never set a flag that stops
 * all counting. Later resets the count, so the dialog comes back ten launches on.
 */
package com.lorririo.missingsync.cui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.lorririo.missingsync.R;
import com.lorririo.test.Config;

/**
 * After a number of launches, asks the user to rate the app: rate now, later (counts the
 * launches again) or never.
 */
public class RatingReminder {
	private static final String TAG = "RatingReminder";

	private static final String PREF_KEY_LAUNCHES = "rating_reminder_launches";
	private static final String PREF_KEY_DONT_REMIND = "rating_reminder_dont_remind";
	private static final int LAUNCHES_BEFORE_REMINDER = 10;

	//============================================================
	public static void onAppStartup(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(PREF_KEY_DONT_REMIND, false)) return;

		// The count is raised before the check, so the tenth launch shows the dialog: 9 stored
		// plus 1 is 10, which is not below 10.
		int launches = prefs.getInt(PREF_KEY_LAUNCHES, 0) + 1;
		// Committed before the dialog is built, so a launch counts even if the dialog is never
		// answered.
		prefs.edit().putInt(PREF_KEY_LAUNCHES, launches).commit();
		if (Config.V) Log.v(TAG, ".onAppStartup launches=" + launches);
		if (launches < LAUNCHES_BEFORE_REMINDER) return;

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.com_rating_remind);

		dialog.findViewById(R.id.rating_reminder_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set before leaving for the market, so the reminder stops even if the user never
				// rates.
				prefs.edit().putBoolean(PREF_KEY_DONT_REMIND, true).commit();
				dialog.dismiss();
				// market: link to this app's own page, keyed by its package name.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
				try {
					context.startActivity(marketIntent);
				} catch (ActivityNotFoundException anf) {
					// Used only when no app can handle market: links.
					context.startActivity(new Intent(context, OtherAppsActivity.class));
				}
			}
		});
		dialog.findViewById(R.id.rating_reminder_later).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset to zero rather than to the threshold, so ten more launches pass before the
				// next dialog.
				prefs.edit().putInt(PREF_KEY_LAUNCHES, 0).commit();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.rating_reminder_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putBoolean(PREF_KEY_DONT_REMIND, true).commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
