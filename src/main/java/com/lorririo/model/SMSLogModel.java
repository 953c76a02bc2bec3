/*
 * Collects text messages from the Android SMS content provider and returns them as one JSON
 * string. The constructor takes the application-wide ContentResolver. getSMSRecords then queries
 * the inbox and the sent folder in that order, with the same optional date filter. It appends
 * every row to one array and wraps it as {"result":{"entry":...}}.
 */
package com.lorririo.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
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

public class SMSLogModel {

	private static final String TAG = "SMSLogModel";
	/**
	 * Copied from the application's static resolver when the object is built; if that field is
	 * still null then, every later query call throws.
	 */
	private ContentResolver cr;

	public SMSLogModel() {

		if (Config.V)
			Log.v(TAG, "SMSLogModel INIT");
		cr = MissingSyncApp.cr;
	}

	/**
	 * Returns JSON formatted list of SMS records
	 * 
	 * @param dateTimeStamp
	 *            - the date and time - only records newer than this stamp
	 *            should be returned.
	 * @param moreCookie
	 *            this is not used in this model, SMS cursors return all results
	 *            in a single request
	 * @return JSON formatted string
	 * 
	 * @throws JSONException
	 */
	public String getSMSRecords(String dateTimeStamp, String moreCookie)
			throws JSONException {

		if (Config.V)
			Log.v(TAG, "getSMSRecords START");
		String queryString = null;

		// One formatter both parses the incoming stamp and formats each message date, so both
		// sides use the same 14-digit yyyyMMddHHmmss layout in GMT.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date compareDate = null;
		if (dateTimeStamp != null) {
			try {
				compareDate = formatter.parse(dateTimeStamp);
			} catch (ParseException e) {

				// An unparseable stamp is treated like no stamp: queryString stays null and every
				// message in both folders is returned.
				compareDate = null;
			}
		}

		JSONArray smsRecord = new JSONArray();
		String dateString = null;
		String dir = null;
		String subj = null;
		String number = null;
		Cursor cursor = null;
		// /////////////////////////////////////////////
		// Query the inbound SMS items first
		// ////////////////////////////////////////////////
		int Index_Address;
		int Index_Date;
		int Index_Body;

		if (compareDate != null)
			queryString = "DATE>=" + compareDate.getTime();

		Uri smsQueryUri = Uri.parse("content://sms/inbox");
		cursor = cr.query(smsQueryUri, null, queryString, null, "date DESC");

		if (cursor != null) {

			// Column indexes are looked up once per cursor rather than per row.
			Index_Address = cursor.getColumnIndex("address");
			Index_Date = cursor.getColumnIndex("date");
			Index_Body = cursor.getColumnIndex("body");

			if (cursor.moveToFirst()) { // must check the result to prevent
										// exception
				do {
					JSONObject sms = new JSONObject();
					long smsDateLong = cursor.getLong(Index_Date);
					Date smsDate = new Date(smsDateLong);

					dateString = formatter.format(smsDate);
					number = cursor.getString(Index_Address);
					subj = cursor.getString(Index_Body);
					// The direction label comes only from which folder is being read, not from any
					// column.
					dir = "Incoming";
					sms.put("number", number);
					sms.put("subj", subj);
					sms.put("dir", dir);
					sms.put("date", dateString);

					smsRecord.put(sms);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// ///////////////////////////////////////////////////////
		// Get the outgoing SMS items
		// ////////////////////////////////////////////////////////
		smsQueryUri = Uri.parse("content://sms/sent");

		// The same selection is reused, and sent rows are appended after the inbox rows. The array
		// is therefore incoming newest-first followed by outgoing newest-first, not one list
		// merged by date.
		cursor = cr.query(smsQueryUri, null, queryString, null, "date DESC");
		if (cursor != null) {
			Index_Address = cursor.getColumnIndex("address");
			Index_Date = cursor.getColumnIndex("date");
			Index_Body = cursor.getColumnIndex("body");

			if (cursor.moveToFirst()) { // must check the result to prevent
										// exception
				do {
					JSONObject sms = new JSONObject();
					long smsDateLong = cursor.getLong(Index_Date);
					Date smsDate = new Date(smsDateLong);

					dateString = formatter.format(smsDate);
					number = cursor.getString(Index_Address);
					subj = cursor.getString(Index_Body);

					dir = "Outgoing";
					sms.put("number", number);
					sms.put("subj", subj);
					sms.put("dir", dir);
					sms.put("date", dateString);
					smsRecord.put(sms);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		JSONObject result = new JSONObject();

		// Exactly one message makes "entry" a bare object, while zero or several make it an array
		// (possibly empty), so readers must accept both shapes.
		if (smsRecord.length() == 1)
			result.put("entry", smsRecord.get(0));
		else
			result.put("entry", smsRecord);
		JSONObject mainResult = new JSONObject();
		mainResult.put("result", result);

		return mainResult.toString();
	}

}
