/*
 * Reads the device call log through the app's shared content resolver and returns it as a JSON
 * string, newest call first, optionally limited to calls at or after a GMT timestamp.
 * getCallRecords parses the stamp, builds a DATE selection, turns each row into number, duration,
 * direction and date strings, and wraps them under result.entry.
 */
package com.lorririo.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.test.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Model object for the call log provider

public class CallLogModel { 

	private static final String TAG = "CallLogModel";
	/**
	 * Copied once from MissingSyncApp.cr in the constructor, so that field must already be set
	 * when the model is built.
	 */
	private ContentResolver cr;

	public CallLogModel()
	{
		if (Config.V) Log.v(TAG, "CallLogModel INIT");
		cr = MissingSyncApp.cr;
	}


	// Lookup and result object
	public String getCallRecords(String dateTimeStamp, String moreCookie) throws JSONException {
		if (Config.V) Log.v(TAG, "getCallRecords START");

		// One formatter both parses the incoming stamp and formats each call date, so input and
		// output share the 14-digit GMT form yyyyMMddHHmmss.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date compareDate = null;

		if (dateTimeStamp != null) {
			try {
				// A null or unparsable stamp leaves compareDate null, so no selection is passed
				// and the whole log is returned.
				compareDate = f.parse(dateTimeStamp);
			} catch (ParseException e) {
				// do nothing
			}
		}

		// JSON Result object
		JSONArray callRecords = new JSONArray();

		Cursor c;

		String dateQueryString = null;
		if (compareDate != null) {
			// DATE holds epoch milliseconds, hence getTime(); >= keeps a call made exactly at the
			// stamp.
			dateQueryString = "DATE>=" + compareDate.getTime();
		}

		c = cr.query(CallLog.Calls.CONTENT_URI, null, dateQueryString, null, "date DESC");

		if (c != null) {

			int numberCol = c.getColumnIndex (CallLog.Calls.NUMBER);
			int dateCol = c.getColumnIndex (CallLog.Calls.DATE);
			int callTypeCol = c.getColumnIndex (CallLog.Calls.TYPE);
			int durationCol = c.getColumnIndex (CallLog.Calls.DURATION);

			if (c.moveToFirst()) {

				do {

					JSONObject callEntry = new JSONObject();

					long dateMS = c.getLong(dateCol);
					Date date = new Date(dateMS);

					String dateString = f.format(date);

					String phoneNumberString = c.getString (numberCol);

					int calltype = c.getInt (callTypeCol);
					String dirString = "";
					// Any other call type leaves dir as an empty string.
					switch (calltype) {
					case CallLog.Calls.OUTGOING_TYPE:
						dirString = "Outgoing";				
						break;
					case CallLog.Calls.INCOMING_TYPE:
						dirString = "Incoming";
						break;


					case CallLog.Calls.MISSED_TYPE:
						dirString = "Missed";
						break;
					}

					String durationString = Integer.toString(c.getInt(durationCol));

					// build JSON object
					callEntry.put("number", phoneNumberString);
					callEntry.put("duration", durationString);
					callEntry.put("dir", dirString);
					callEntry.put("date", dateString);

					callRecords.put(callEntry);

				} while (c.moveToNext ());
			}

			c.close();

		} else {
			Log.e(TAG, "null cursor on call log provider query");
		}

		JSONObject res = new JSONObject();


		// One row makes entry a bare object, two rows an array of two, and no rows an empty array.
		if (callRecords.length() == 1) {
			res.put("entry",callRecords.get(0));
		} else {
			res.put("entry",callRecords);
		}

		JSONObject retJSON = new JSONObject();
		retJSON.put("result",res);

		return retJSON.toString();

	}

}
