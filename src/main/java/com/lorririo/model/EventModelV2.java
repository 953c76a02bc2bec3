/*
 * Translates calendar events, their reminders and calendars between JSON strings and rows of the
 * calendar content provider, all through the static resolver `cr` that the constructor sets. So at
 * least one instance must be constructed before any method runs. Each ID-listing method queries
 * `_id`, gathers the values into a JSONArray and wraps them as `{"result":{"id":[...]}}`, or
 * returns `{"result":""}` when nothing matches. `addEvent`, `modifyEvent` and `addCalendar` turn
 * JSON fields into ContentValues: GMT `yyyyMMddHHmmss` times become epoch milliseconds, and alarm
 * triggers in seconds become reminder minutes. `getEvent` and `getCalendar` do the reverse.
 * `cleanAndPurge` resets dirty flags and empties the deleted tables once the dirty and deleted
 * lists have been consumed.
 */
package com.lorririo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.DateException;
import com.lorririo.missingsync.util.Duration;
import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventModelV2 implements EventModel {
	private static final String TAG = "EventModelV2";

	/**
	 * Shared by every instance and overwritten by each constructor call. It stays null until the
	 * first EventModelV2 is built, and every method dereferences it without a check.
	 */
	static ContentResolver cr = null;
	
	/**
	 * Caps the deletes applied by one `deleteAllEvents` call. With 600 matching events, the first
	 * call deletes 250 and returns `more_cookie`, the second deletes another 250, and the third
	 * deletes the last 100 and returns the empty result.
	 */
	private static final int DELETE_BATCH_SIZE = 250;
	
	public EventModelV2()
	{
		if(Config.V)
			Log.v(TAG, "INIT");

		// Copies the application-wide resolver into the static field, so all instances keep using
		// whichever resolver was current at the latest construction.
		cr = MissingSyncApp.cr;
	}
	
	/*
	 * Gets all event IDs, dirty or not
	 * @return returns a JSONObject formatted string of the available event IDs
	 */
	@Override
	public String getAllEventIds() throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getAllEventIds START");
		
		Cursor c;
		try {
			// The selection comes from `limitToOurAccount`, which passes its argument through, so
			// this reads `_id` from every row the provider returns for this URI. An
			// IllegalArgumentException from the provider is turned into the same UnityException
			// used by the other provider lookups in this class.
			c = cr.query(getContentUri(Calendar.Events.CONTENT_URI), new String[] { "_id" }, 
				limitToOurAccount(""), null, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}

		// IDs are read with `getString`, so the array holds strings. For rows 3 and 7 the result
		// is `{"result":{"id":["3","7"]}}`.
		JSONArray ja = new JSONArray();
		if (c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					ja.put(c.getString(Index_ID));
				}while (c.moveToNext());
			}
			c.close();
		}

		// An empty set yields `result` as an empty string rather than an object, so callers must
		// accept both shapes.
		if (ja.length()==0)
			return "{ \"result\": \"\"}";
		else
		{
			if(Config.D)
				Log.d(TAG, "getAllEventIds all event IDs: " + ja.toString());

			JSONObject jo = new JSONObject();
			JSONObject jo_results = new JSONObject();
			jo_results.put("id", ja);
			jo.put("result", jo_results);
			return jo.toString();
			
		}
	}

	/*
	 * Gets all IDs of calendars that sync events, dirty or not
	 * @return returns a JSONObject formatted string of the available calendar IDs
	 */
	@Override
	public String getAllCalendarIds() throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getAllCalendarIds START");
		
		Cursor c;
		
		try {
			// Uses the raw Calendars URI instead of `getContentUri`, and keeps only calendars
			// whose `sync_events` column is 1. `addCalendar` sets that value when a name is
			// supplied.
			c = cr.query(Calendar.Calendars.CONTENT_URI, new String[] { "_id" }, 
				"sync_events=1", null, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}

		JSONArray ja = new JSONArray();
		if (c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					ja.put(c.getString(Index_ID));
				}while (c.moveToNext());
			}
			c.close();
		}

		if (ja.length()==0)
			return "{ \"result\": \"\"}";
		else
		{
			if(Config.D)
				Log.d(TAG, "getAllCalendarIds all calendar IDs: " + ja.toString());

			JSONObject jo = new JSONObject();
			JSONObject jo_results = new JSONObject();
			jo_results.put("id", ja);
			jo.put("result", jo_results);
			return jo.toString();
			
		}
	}
	
	/*
	 * Gets the deleted events IDs
	 * @param cookie
	 * @return returns a JSONObject formatted string of the deleted event IDs
	 */
	@Override
	public String getDeletedEventIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getDeletedEventIds START");
		
		JSONArray ja = new JSONArray();
		Cursor c;
		
		try {
			// A null projection returns every column of the deleted-events table; only `_id` is
			// read from it.
			c = cr.query(getContentUri(Calendar.Events.DELETED_CONTENT_URI), null, null, null, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}
		
		if (c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					ja.put(c.getString(Index_ID));
				}while (c.moveToNext());
			}
			c.close();
		}

		if (ja.length()==0){
			if(Config.D)
				Log.d(TAG, "getDeletedEventIds: NO DELETED EVENTS");
			return "{ \"result\": \"\"}";
		}else{
			if(Config.D)
				Log.d(TAG, "getDeletedEventIds: " + ja.toString());

			JSONObject jo = new JSONObject();
			JSONObject jo_results = new JSONObject();
			jo_results.put("id", ja);
			jo.put("result", jo_results);
			return jo.toString();
		}
	}

	/*
	 * Gets the deleted calendar IDs
	 * @param cookie
	 * @return returns a JSONObject formatted string of the deleted calendar IDs
	 */
	@Override
	public String getDeletedCalendarIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getDeletedCalendarIds START");
		
		JSONArray ja = new JSONArray();
		Cursor c;

		try {
			// Same pattern as `getDeletedEventIds`, applied to the deleted-calendars table.
			c = cr.query(getContentUri(Calendar.Calendars.DELETED_CONTENT_URI), null, null, null, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}

		if (c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					ja.put(c.getString(Index_ID));
				}while (c.moveToNext());
			}
			c.close();
		}

		if (ja.length()==0)
			return "{ \"result\": \"\"}";
		else
		{
			JSONObject jo = new JSONObject();
			JSONObject jo_results = new JSONObject();
			jo_results.put("id", ja);
			jo.put("result", jo_results);
			return jo.toString();
		}
	}
	
	/*
	 * Get the dirty event IDs
	 * @param cookie
	 * @return returns a JSONObject formatted string of the dirty event IDs
	 */
	@Override
	public String getModifiedEventIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getModifiedEventIds START");

		JSONArray ja = new JSONArray();
		
		Cursor c;
		try {
			// Dirty rows are those with `_sync_dirty` equal to 1. If the unqualified column raises
			// SQLiteException, the query is repeated with the table prefix. An exception thrown by
			// that retry leaves the method directly, because sibling catch clauses do not catch
			// it.
			c = cr.query(getContentUri(Calendar.Events.CONTENT_URI), new String[] { "_id" }, 
					"_sync_dirty=?", new String[] { "1" }, null);
		} catch(SQLiteException e) {
			// retry with the column qualified by its table name
			c = cr.query(getContentUri(Calendar.Events.CONTENT_URI), new String[] { "_id" }, 
				"Events._sync_dirty=?", new String[] { "1" }, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}
	
		if (c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					ja.put(c.getString(Index_ID));
				}while (c.moveToNext());
			}
			c.close();
		}

		if (ja.length()==0){
			return "{ \"result\": \"\"}";
		}else{
			JSONObject jo = new JSONObject();
			JSONObject jo_results = new JSONObject();
			jo_results.put("id", ja);
			jo.put("result", jo_results);
			return jo.toString();
		}	
	}
	
	/*
	 * Get the dirty calendar IDs
	 * @param cookie
	 * @return returns a JSONObject formatted string of the dirty calendar IDs
	 */
	@Override
	public String getModifiedCalendarIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getModifiedCalendarIds START");

		JSONArray ja = new JSONArray();

		Cursor c;
		
		try {
			// The table prefix is used from the start here, so there is no unqualified attempt and
			// no retry.
			c = cr.query(getContentUri(Calendar.Calendars.CONTENT_URI), new String[] { "_id" }, 
				"Calendars._sync_dirty=?", new String[] { "1" }, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}
	
		if (c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					ja.put(c.getString(Index_ID));
				}while (c.moveToNext());
			}
			c.close();
		}

		if (ja.length()==0){
			if(Config.D)
				Log.d(TAG, "getModifiedCalendarIds: NO NEW/MODIFIED CALENDARS");
			return "{ \"result\": \"\"}";
		}else{
			if(Config.D)
				Log.d(TAG, "getModifiedCalendarIds: " + ja.toString());

			JSONObject jo = new JSONObject();
			JSONObject jo_results = new JSONObject();
			jo_results.put("id", ja);
			jo.put("result", jo_results);
			return jo.toString();
		}	
	}

	/**
	 * Deletes events in batches through `applyBatch`. It returns `more_cookie` while rows remain,
	 * so the caller repeats the call until the plain empty result comes back.
	 */
	@Override
	public String deleteAllEvents() throws UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "deleteAllEvents START");
		
		//Get all event IDs
		Cursor c;
		
		try {
			c = cr.query(getContentUri(Calendar.Events.CONTENT_URI), new String[] { "_id" }, 
				limitToOurAccount(""), null, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The cursor is used without a null check, unlike the listing methods above.
		if(c.moveToFirst())
		{
			int Index_ID = c.getColumnIndex("_id");
			do
			{
				// Each delete targets one row URI built from its `_id`; nothing is applied until a
				// batch fills or the loop ends.
				Uri eu = ContentUris.withAppendedId(getContentUri(Calendar.Events.CONTENT_URI), c.getLong(Index_ID)); 
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(eu);
				ops.add(builder.build());
				// Careful with large numbers of deletes!
				// Limiting count and returning "more" cookie.
				if ( (ops.size() % DELETE_BATCH_SIZE) == 0 ) {
					try {
						cr.applyBatch("com.lorririo.calendar", ops);
					} catch (Exception e) {
						Log.e(TAG, "delete all events failed: " + e.getMessage());
						e.printStackTrace();
						c.close();
						// The cursor is closed before rethrowing, so a failed batch still releases
						// it. Operations already applied by the provider are not undone here.
						throw new UnityException("delete all events failed: " + e.getMessage(), false);
					}

					if(Config.D)
						Log.d(TAG, "deleteAllEvents removed " + ops.size() + " contacts(MORE)");
					c.close();
					return "{ \"result\": { \"more_cookie\": \"1\" } }";
				}
			} while (c.moveToNext());
		}
		
		// Handles the final partial batch, fewer than 250 rows, after the cursor is exhausted.
		// With zero rows nothing is applied and the empty result is still returned.
		if ( ops.size() > 0 ) {
			try {
				cr.applyBatch("com.lorririo.calendar", ops);
			} catch (Exception e) {
				Log.e(TAG, "delete all events failed: " + e.getMessage());
				e.printStackTrace();
				c.close();
				throw new UnityException("delete all events failed: " + e.getMessage(), false);
			}
		}

		if(Config.D)
			Log.d(TAG, "deleteAllEvents removed " + ops.size() + " contacts.");
		c.close();

		return "{ \"result\": \"\"}";
	}

	/**
	 * Deletes each calendar with its own `delete` call rather than a batch, and sums the reported
	 * row counts only for the log. It uses the same `sync_events=1` filter as `getAllCalendarIds`.
	 */
	@Override
	public String deleteAllCalendars() throws UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "deleteAllCalendars START");
		
		//Get all calendar IDs
		Cursor c;

		try {
			c = cr.query(Calendar.Calendars.CONTENT_URI, new String[] { "_id" }, 
				"sync_events=1", null, null);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}
		
		JSONArray ja = new JSONArray();
		int rows_deleted = 0;

		if(c != null)
		{
			int Index_ID = c.getColumnIndex("_id");
			// delete all calendars loop
			if(c.moveToFirst())
			{
				do
				{
					try {
						Uri eu = ContentUris.withAppendedId(getContentUri(Calendar.Calendars.CONTENT_URI), c.getLong(Index_ID));
						rows_deleted += cr.delete(eu, null, null);
					} catch(IllegalArgumentException e) {
						// potentially Fliq is not installed - throw special error.
						throw new UnityException("Fliq Calendar application required, but not installed.", false);
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		if(Config.D)
			Log.d(TAG, "deleteAllCalendars removed " + rows_deleted + " calendars.");

		return "{ \"result\": \"\"}";
	}
	
	@Override
	public String addEvent(JSONObject jo) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "addEvent START: " + jo.toString());
		
		JSONObject jo_add = new JSONObject();
		JSONObject jo_results = new JSONObject();
		JSONObject jo_idMap = new JSONObject();
		ContentValues values = new ContentValues();
		values.clear();
		// New events are stamped with the sync account's name and type.
		values.put("_sync_account", SyncAccount.sContactAccount.name);
		values.put("_sync_account_type", SyncAccount.sContactAccount.type );

		values.put("hasAttendeeData", 0);
		// The row is written with `_sync_dirty` 0, while `getModifiedEventIds` selects only rows
		// where it equals 1.
		values.put("_sync_dirty", "0");
		
		// `uid` is only checked here. It is used after the insert as the key in the returned ID
		// map.
		if(!jo.has("uid"))
			throw new UnityException("Event missing required field: uid", false);
		
		if(!jo.has("x-ms-calendar-id"))
			throw new UnityException("Event missing required field: x-ms-calendar-id", false);

		String CalendarId = jo.getString("x-ms-calendar-id");
		// A present but empty calendar ID is rejected as well as a missing one.
		if(null == CalendarId || CalendarId.length() <= 0)
			throw new UnityException("Event has an e required field: x-ms-calendar-id", false);
		
		values.put("calendar_id", jo.getString("x-ms-calendar-id"));
		if(jo.has("summary"))
			values.put("title", jo.getString("summary"));
		if(jo.has("description"))
			values.put("description", jo.getString("description"));
		if(jo.has("location"))
			values.put("eventLocation", jo.getString("location"));
		if(jo.has("x-ms-all-day"))
		{
			String sAllDay = jo.getString("x-ms-all-day");
			// Only "1" or "true" in any letter case counts as all-day; any other value, such as
			// "yes", stores 0.
			int bAllDay = (sAllDay.compareToIgnoreCase("1")==0 || sAllDay.compareToIgnoreCase("TRUE")==0) ? 1 : 0;
			values.put("allDay", bAllDay);
		}
		
		if(!jo.has("dtstart"))
			throw new UnityException("Event missing required field: dtstart", false);

		String st = jo.getString("dtstart");
		// The 14-digit timestamp is read as GMT wall-clock time. A ParseException is swallowed, so
		// a malformed `dtstart` simply leaves the column unset while the event is still inserted.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date start_date = null;
		try {
			start_date = format.parse(st);
		} catch (ParseException pe) {
		}

		if (start_date != null) {
			values.put("dtstart", start_date.getTime());
		}
		
		// `dtend` is optional and parsed the same way; a parse failure is likewise ignored.
		if(jo.has("dtend"))
		{
			st = jo.getString("dtend");
			format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date end_date = null;
			try {
				end_date = format.parse(st);
			}
			catch (ParseException pe) {
			}
			if (end_date != null) {
				values.put("dtend", end_date.getTime());
			}
		}

		// `JSONObject.getString` throws JSONException for an absent key, so `x-wr-timezone` is in
		// effect required, unlike the fields guarded by `has()`.
		values.put("eventTimezone", jo.getString("x-wr-timezone"));

		if(jo.has("rrule"))
		{
			if(jo.has("duration"))
				values.put("duration", jo.getString("duration"));
			else
			{
				// Without an explicit duration, it is derived from the parsed times in seconds.
				// Start and end one hour apart give 3,600,000 ms, then 3600, then "P3600S". Both
				// `dtstart` and `dtend` must therefore have been parsed into `values` above.
				long duration_ms = (values.getAsLong("dtend") - values.getAsLong("dtstart"))/(1000);
				values.put("duration", "P" + duration_ms + "S");
			}
			
			String ar = jo.getString("rrule");

			values.put("rrule", ar);
			// Only `rrule` and an optional `exdate` are carried over; `rdate` and `exrule` are
			// always written as null for a recurring event.
			values.putNull("rdate");
			values.putNull("exrule");
			if(jo.has("exdate"))
			{
				ar = jo.getString("exdate");
				values.put("exdate", ar);
			}
		}
		
		if(jo.has("device_parent_record_id"))
		{
			// The parent record ID goes into both `_sync_id` and `originalEvent`. `getEvent` reads
			// it back from `originalEvent` as `device_parent_record_id`.
			values.put("_sync_id", Long.valueOf(jo.getLong("device_parent_record_id")));
			values.put("originalEvent", Long.valueOf(jo.getLong("device_parent_record_id")));
		}
		else
		{
			values.putNull("_sync_id");
			values.putNull("originalEvent");
		}
		
		if(jo.has("recurrence-id"))
		{
			// `recurrence-id` becomes `originalInstanceTime` in epoch milliseconds. A parse
			// failure leaves the column unset rather than null.
			st = jo.getString("recurrence-id");
			format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date recurrence_date = null;
			try {
				recurrence_date = format.parse(st);
			} catch (ParseException pe) {
			}

			if (recurrence_date != null) {
				values.put("originalInstanceTime", recurrence_date.getTime());
			}

		}
		else
			values.putNull("originalInstanceTime");

		// `hasAlarm` decides whether `getEvent` later reads reminders at all, so it must match
		// whether reminders are inserted below.
		if (jo.has("valarms")) {
			values.put("hasAlarm", 1);
		} else {
			values.put("hasAlarm", 0);
		}

		Uri add_event_uri = cr.insert(getContentUri(Calendar.Events.CONTENT_URI), values);
		if (add_event_uri == null) {
			throw new UnityException("Event record insert failed.", false);
		}

		// `parseId` takes the trailing number of the inserted URI. The uid-to-row map returned to
		// the caller is keyed by the client's `uid`.
		Long eventid = ContentUris.parseId(add_event_uri);
		jo_idMap.put(jo.getString("uid"), eventid.toString());

		if(jo.has("valarms"))
		{
			String[] args = { Long.toString(eventid) };
			// Clears any reminders already stored under the new event ID before the supplied
			// alarms are inserted.
			cr.delete(getContentUri(Calendar.Reminders.CONTENT_URI), "event_id=?", args);

			JSONArray ja = jo.getJSONArray("valarms");
			if (Config.D) {
				Log.d(TAG, "adding alarm entries: " + ja.toString());
			}
			JSONObject jo_valarm_ids = new JSONObject();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject oneAlarm = ja.getJSONObject(i);
				values.clear();
				// Without a trigger, a reminder defaults to 30 minutes. A trigger is seconds
				// relative to the start, so "-900" gives -15, negated to 15 minutes before.
				// Integer division truncates: "-90" gives 1. A non-numeric trigger raises
				// NumberFormatException, which is not wrapped here.
				int Minutes = 30;
				if (oneAlarm.has("trigger")) {
					int secondsBefore = Integer.parseInt(oneAlarm.getString("trigger"));
					Minutes = (secondsBefore / 60) * -1;
				}
				values.put("minutes", Minutes);
				values.put("method", 1);
				// Path segment 1 is taken as the row ID, which expects the returned URI to have
				// the form table/id.
				values.put("event_id", add_event_uri.getPathSegments().get(1).toString());
				Uri add_reminder_uri = cr.insert(getContentUri(Calendar.Reminders.CONTENT_URI), values);
				// A reminder whose insert returns null is skipped and does not appear in the
				// `valarms` map. Each alarm object must carry a `uid`, since `getString` throws
				// otherwise.
				if (add_reminder_uri != null) {
					String alarmid = add_reminder_uri.getPathSegments().get(1).toString();
					jo_valarm_ids.put(oneAlarm.getString("uid"), alarmid);
				}
			}
			jo_idMap.put("valarms", jo_valarm_ids);
		}
		
		// The result is shaped as
		// `{"result":{"id":row,"record":{uid:row,"valarms":{alarmUid:reminderRow}}}}`.
		jo_results.put("id", add_event_uri.getPathSegments().get(1));
		jo_results.put("record", jo_idMap);
		jo_add.put("result", jo_results);
		return jo_add.toString();
	}
	
	@Override
	public String addCalendar(JSONObject jo) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "addCalendar START: " + jo.toString());

		ContentValues values = new ContentValues();
		
		values.put("_sync_account", SyncAccount.sContactAccount.name);
		values.put("_sync_account_type", SyncAccount.sContactAccount.type );
		// The calendar is owned by the sync account name, which `getCalendar` reports back as
		// `ownerAccount`.
		values.put("ownerAccount", SyncAccount.sContactAccount.name);
		
		// note: NO CALENDAR IDS CAN BE PASSED IN!
		
		if(jo.has("x-wr-calname"))
		{
			// Display, visibility, access and sync columns are filled only when a name is given.
			// Without `x-wr-calname` the row is inserted with just the account columns.
			values.put("name", jo.getString("x-wr-calname"));
			values.put("displayName", jo.getString("x-wr-calname"));
			values.put("hidden", 0);
			values.put("location", "events location");
			values.put("selected", 1);
			// Access level 700 is the default and 200 marks read-only. `getCalendar` treats 500 or
			// more as writable, so these round-trip to "0" and "1".
			values.put("access_level", Integer.toString(700));
			if(jo.has("x-wr-readonly") && jo.getString("x-wr-readonly").compareToIgnoreCase("1")==0) {
				values.put("access_level", Integer.toString(200));
			}
			values.put("timezone", TimeZone.getDefault().getID());
			values.put("sync_events", 1);
			// The color must be a decimal integer string, because `Integer.parseInt` throws
			// NumberFormatException otherwise.
			if (jo.has("color"))
				values.put("color", Integer.parseInt(jo.getString("color")));
		}
		
		String CalendarID;
		Uri tempuri;		
		
		try {
			tempuri = cr.insert(getContentUri(Calendar.Calendars.CONTENT_URI), values);
			if (tempuri == null) {
				throw new UnityException("Calendar record insert failed.", false);
			}
			// The new calendar's ID is path segment 1 of the insert URI, returned as a string.
			CalendarID = tempuri.getPathSegments().get(1);
		} catch(IllegalArgumentException e) {
			// potentially Fliq is not installed - throw special error.
			throw new UnityException("Fliq Calendar application required, but not installed.", false);
		}
		
		if (!jo.has("color"))
		{
		    // set color default from Calendar color table
		    values.clear();
		    // The default color is keyed by the new numeric ID, so it can only be set by a second
		    // update after the insert has produced that ID.
		    values.put("color", Calendar.getDefaultCalendarColor(Integer.parseInt(CalendarID)));
		    cr.update(tempuri, values, null, null);
		}
		
		if(Config.D)
			Log.d(TAG, "addCalendar wrote calendar");

		JSONObject jo_add = new JSONObject();

		JSONObject jo_results = new JSONObject();
		jo_results.put("id", CalendarID);
		jo_add.put("result", jo_results);
		return jo_add.toString();
		
	}
	
	/**
	 * Updates an event in place. Unlike `addEvent`, most fields are optional, but a missing
	 * description is written as an empty string, and a missing `rrule` nulls every recurrence
	 * column, which turns the event into a single occurrence.
	 */
	@Override
	public String modifyEvent(String eventID, JSONObject jo) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "modifyEvent START: " + jo.toString());
		
		JSONObject jo_modify = new JSONObject();
		JSONObject jo_results = new JSONObject();
		JSONObject jo_idMap = new JSONObject();
		ContentValues values = new ContentValues();
		values.put("_sync_dirty", "0");

		
		// A non-numeric `eventID` makes `Long.parseLong` throw NumberFormatException before
		// anything is written.
		Uri event_uri = ContentUris.withAppendedId(getContentUri(Calendar.Events.CONTENT_URI), Long.parseLong(eventID));
		if(jo.has("x-ms-calendar-id"))
			values.put("calendar_id", jo.getString("x-ms-calendar-id"));
		if(jo.has("summary"))
			values.put("title", jo.getString("summary"));
		if(jo.has("description"))
			values.put("description", jo.getString("description"));
		else
			values.put("description", "");
		if(jo.has("location"))
			values.put("eventLocation", jo.getString("location"));
		if(jo.has("x-ms-all-day"))
		{
			String sAllDay = jo.getString("x-ms-all-day");
			int bAllDay = (sAllDay.compareToIgnoreCase("1")==0 || sAllDay.compareToIgnoreCase("TRUE")==0) ? 1 : 0;
			values.put("allDay", bAllDay);
		}

		if (jo.has("valarms")) {
			values.put("hasAlarm", 1);
		} else {
			values.put("hasAlarm", 0);
		}
		
		if(jo.has("dtstart"))
		{
			String st = jo.getString("dtstart");
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date start_date = null;
			try {
				start_date = format.parse(st);
			} catch (ParseException pe) {
			}

			if (start_date != null) {
				values.put("dtstart", start_date.getTime());
			}
		}
		if(jo.has("dtend"))
		{
			String st = jo.getString("dtend");
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date end_date = null;
			try {
				end_date = format.parse(st);
			}
			catch (ParseException pe) {
			}
			if (end_date != null) {
				values.put("dtend", end_date.getTime());
			}
		}
		
		
		values.put("eventTimezone", jo.getString("x-wr-timezone"));
		
		if(jo.has("rrule"))
		{
			if(jo.has("duration"))
				values.put("duration", jo.getString("duration"));
			else
			{
				// Only times parsed from this same request are in `values`, so a recurring update
				// without `duration` must send both `dtstart` and `dtend`. A two-hour span gives
				// 7,200,000 ms, written as "P7200S".
				long duration_ms = (values.getAsLong("dtend") - values.getAsLong("dtstart"))/(1000);
				StringBuilder sb = new StringBuilder();
				sb.append("P").append(duration_ms).append("S");
				values.put("duration", sb.toString());
			}
			
			String ar = jo.getString("rrule");

			values.put("rrule", ar);
			values.putNull("rdate");
			values.putNull("exrule");
			if(jo.has("exdate"))
			{
				ar = jo.getString("exdate");
				values.put("exdate", ar);
			}
		}
		else
		{
			values.putNull("rrule");
			values.putNull("rdate");
			values.putNull("exrule");
			values.putNull("exdate");
		}
		
		if(jo.has("device_parent_record_id"))
		{
			values.put("_sync_id", Long.valueOf(jo.getLong("device_parent_record_id")));
			values.put("originalEvent", Long.valueOf(jo.getLong("device_parent_record_id")));
		}
		else
		{
			values.putNull("_sync_id");
			values.putNull("originalEvent");
		}
		
		if (jo.has("recurrence-id")) {
			String st = jo.getString("recurrence-id");
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date recurrence_date = null;
			try {
				recurrence_date = format.parse(st);
			} catch (ParseException pe) {
			}

			if (recurrence_date != null) {
				values.put("originalInstanceTime", recurrence_date.getTime());
			}
		} else {
			values.putNull("originalInstanceTime");
		}

		// The updated row count is not checked, so an unknown event ID still proceeds to the
		// reminder handling.
		cr.update(event_uri, values, null, null);

		// Existing reminder IDs are not reused: if there are existing
		// reminders, delete them and create new ones.

		Cursor c = cr.query(getContentUri(Calendar.Reminders.CONTENT_URI),
				new String[] { "_id" }, 
				"event_id=?",
				new String[] { eventID }, null);
		HashSet<Long> existingIDs = new HashSet<Long>();

		existingIDs.clear();
		if (c != null)  {
			int Index_ID = c.getColumnIndex("_id");
			if(c.moveToFirst())
			{
				do
				{
					existingIDs.add(Long.parseLong(c.getString(Index_ID)));
				}while (c.moveToNext());
			}
			c.close();
		} else {
			// The event row has already been updated at this point, so this failure leaves the new
			// event values in place and the reminders untouched.
			throw new UnityException("Reminder record query failure.", false);
		}
		
		// now delete all existing reminders
		String[] args = {eventID};
		// Every reminder of the event is deleted and recreated from the request. Reminder IDs
		// therefore change on each modify, and the returned `valarms` map is the only link to the
		// new ones.
		cr.delete(getContentUri(Calendar.Reminders.CONTENT_URI), "event_id=?", args);
		
		if(jo.has("valarms"))
		{
			JSONArray ja = jo.getJSONArray("valarms");
			if(Config.D)
				Log.d(TAG, "adding alarm entries: " + ja.toString());

			JSONObject jo_valarm_ids = new JSONObject();
			for(int i = 0; i < ja.length(); i++)
			{

				JSONObject oneAlarm = ja.getJSONObject(i);
				values.clear();
				int Minutes = 30;
				if (oneAlarm.has("trigger")) {
					int secondsBefore = 0;
					try {
						secondsBefore = Integer.parseInt(oneAlarm.getString("trigger"));	
					} catch(NumberFormatException nfe) {
						// Unlike `addEvent`, a non-numeric trigger is reported as a
						// UnityException.
						throw new UnityException("alarm trigger value not specified or not a number", false);
					}
					Minutes = (secondsBefore / 60) * -1; // minutes BEFORE
					// trigger - not correct if
					// preceeded by 'P', 'T',
					// etc.
				}

				values.put("minutes", Minutes);
				values.put("method", 1);
				values.put("event_id", event_uri.getPathSegments().get(1).toString());
				Uri temp_uri = cr.insert(getContentUri(Calendar.Reminders.CONTENT_URI), values);
				if(temp_uri!=null)
				{
					String ReminderID = temp_uri.getPathSegments().get(1).toString();
					jo_valarm_ids.put(oneAlarm.getString("uid"), ReminderID);
				}				
			}
			jo_idMap.put("valarms", jo_valarm_ids);
		}

		// The modify result carries only the `record` map, with no top-level `id`.
		jo_results.put("record", jo_idMap);
		jo_modify.put("result", jo_results);
		return jo_modify.toString();
	}

	@Override
	public String modifyCalendar(String calendarID, JSONObject jo) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "modifyGroup START: " + jo.toString());

		// A non-numeric calendar ID throws NumberFormatException from `parseLong`.
		Uri groups_uri = ContentUris.withAppendedId(getContentUri(Calendar.Calendars.CONTENT_URI), Long.parseLong(calendarID));

		ContentValues values = new ContentValues();
		
		// only the display name and color are modifiable
		if(jo.has("x-wr-calname"))
			values.put("displayName", jo.getString("x-wr-calname"));
		if(jo.has("color"))
			values.put("color", Integer.parseInt(jo.getString("color")));
		
		// The empty result below is returned regardless of how many rows this update reports.
		cr.update(groups_uri, values, null, null);
		
		if(Config.D)
			Log.d(TAG, "modifyCalendar updated calendar with ID: " + calendarID);
		
		return "{ \"result\": \"\"}";
	}
	
	@Override
	public String getEvent(String eventID) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getEvent id: " + eventID);
		
		JSONObject event = new JSONObject();
		event.put("id", eventID);
		
		// The event is looked up by its row URI, and a null projection returns whatever columns
		// the provider exposes. Each column is therefore looked up by name and skipped when its
		// index is negative.
		Uri event_uri = ContentUris.withAppendedId(getContentUri(Calendar.Events.CONTENT_URI), Long.parseLong(eventID));
		Cursor c = cr.query(event_uri, null, limitToOurAccount(""), null, null);
		int column;
		int hasAlarmValue = 0;
		try {
			if(c != null && c.moveToFirst())
			{
				// `JSONObject.put` with a null value removes the key, so null columns are simply
				// absent from the record.
				column = c.getColumnIndex("title");
				if(column>=0)
					event.put("summary", c.getString(column));
				
				column = c.getColumnIndex("description");
				if(column>=0)
					event.put("description", c.getString(column));
				
				column = c.getColumnIndex("eventLocation");
				if(column>=0)
					event.put("location", c.getString(column));
				
				column = c.getColumnIndex("rrule");
				if(column>=0)
					event.put("rrule", c.getString(column));
				
				column = c.getColumnIndex("exdate");
				if(column>=0)
					event.put("exdate", c.getString(column));
				
				column = c.getColumnIndex("dtstart");
				if(column>=0)
				{
					String sDtstart = c.getString(column);
					try {
						// Stored milliseconds are formatted back to the GMT 14-digit form accepted
						// by `addEvent`. A null or non-numeric value makes `parseLong` throw
						// NumberFormatException, reported as a UnityException.
						Date testDate = new Date( Long.parseLong(sDtstart) );
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						format.setTimeZone(TimeZone.getTimeZone("GMT"));
						String stStartDate = format.format(testDate);
						
						if(stStartDate!=null)
							event.put("dtstart", stStartDate);
					} catch (NumberFormatException nfe) {
						// the number is not valid
						throw new UnityException("Unparseable value for DTSTART of event: " + sDtstart, false);	
					}
				}
				column = c.getColumnIndex("dtend");
				if(column>=0)
				{
					long dtendLong;
					String dtendString = c.getString(column);
					// When no end time is stored, it is computed as `dtstart` plus the
					// milliseconds that Duration parses from the `duration` column. A
					// DateException becomes a UnityException.
					if(dtendString != null)
						dtendLong = Long.parseLong(dtendString);
					else
					{
						// no end time stored: compute it from start and duration
						String dtstart = c.getString(c.getColumnIndex("dtstart"));
						String duration = c.getString(c.getColumnIndex("duration"));
						Duration d = new Duration();
						try
						{
							d.parse(duration);
							long dtstartLong = Long.parseLong(dtstart);
							dtendLong = dtstartLong + d.getMillis();
						}
						catch(DateException de)
						{
							throw new UnityException("Could not compute DTEND for event", false);
						}
					}
					Date testDate = new Date( dtendLong );
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					String stEndDate = format.format(testDate);
					
					if(stEndDate!=null)
						event.put("dtend", stEndDate);
				}
				
				column = c.getColumnIndex("duration");
				if(column>=0)
					event.put("duration", c.getString(column));
				
				column = c.getColumnIndex("eventTimezone");
				if(column>=0)
					event.put("x-wr-timezone", c.getString(column));
				
				column = c.getColumnIndex("allDay");
				if(column>=0)
				{	
					// Any nonzero `allDay` becomes "TRUE". `addEvent` and `modifyEvent` accept
					// that value back.
					if(c.getInt(column)==0) 
						event.put("x-ms-all-day", "FALSE");
					else
						event.put("x-ms-all-day", "TRUE");
				}
				
				column = c.getColumnIndex("calendar_id");
				if(column>=0)
					event.put("x-ms-calendar-id", c.getString(column));
				
				column = c.getColumnIndex("hasAlarm");
				if(column>=0)
				{
					// Reminders are fetched below only when this is exactly 1.
					hasAlarmValue = c.getInt(column);
				}
				column = c.getColumnIndex("originalEvent");
				if(column>=0)
					event.put("device_parent_record_id", c.getString(column));
				column = c.getColumnIndex("originalInstanceTime");
				if(column>=0)
				{
					String recurrenceid = c.getString(column);
					if(recurrenceid!=null)
					{
						// `originalInstanceTime` is converted to the same GMT string format as
						// `recurrence-id` in `addEvent`.
						Date test_date = new Date( Long.parseLong(recurrenceid) );
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						format.setTimeZone(TimeZone.getTimeZone("GMT"));
						String st_recurrence_date = format.format(test_date);

						if(st_recurrence_date!=null)
							event.put("recurrence-id", st_recurrence_date);
					}
				}
			}
			else
				throw new UnityException("Event not found.", false);

			c.close();

			// are reminders present?
			if(hasAlarmValue == 1)
			{
				c = cr.query(getContentUri(Calendar.Reminders.CONTENT_URI), new String[] { "_id", "event_id", "minutes", "method" },
						"event_id=?", new String[] { eventID }, null);
				if(c.moveToFirst())
				{
					JSONArray ja = new JSONArray();
					do
					{
						JSONObject reminder = new JSONObject();
						int minutes = c.getInt(c.getColumnIndex("minutes"));
						// This inverts the trigger conversion: 15 minutes gives -900 seconds.
						// Because that conversion truncates, a trigger of "-90" stored as 1 minute
						// comes back as -60.
						int secondsBefore = minutes * -60;
						reminder.put("trigger", secondsBefore);
						String uidvalue = c.getString(c.getColumnIndex("_id"));
						// The reminder is identified by its row `_id`, not the client's alarm
						// `uid`.
						reminder.put("id", uidvalue);
						ja.put(reminder);
					} while (c.moveToNext());
					event.put("valarms", ja);
				}
				c.close();
			}
		}
		finally
		{
			// Closes whichever cursor is current if an exception left it open, including the
			// reminder cursor.
			if ( null != c && !c.isClosed() )
				c.close();
		}
		
		JSONObject jo_results = new JSONObject();
		JSONObject jo_getEventResult = new JSONObject();
		// The "of" field marks the record type: "vevent" here and "calendar" in `getCalendar`.
		event.put("of", "vevent");
		jo_getEventResult.put("record", event);
		jo_results.put("result", jo_getEventResult);
		return jo_results.toString();
	}
	
	@Override
	public String getCalendar(String calendarID) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "getCalendar id: " + calendarID);

		JSONObject calendar = new JSONObject();
		calendar.put("id", calendarID);
		
		Cursor c;

		try {
			Uri calendar_uri = ContentUris.withAppendedId(getContentUri(Calendar.Calendars.CONTENT_URI), Long.parseLong(calendarID));
			c = cr.query(calendar_uri, null, limitToOurAccount(""), null, null);
			// Only the ID parse and the lookup are guarded, so a missing column below surfaces as
			// a cursor exception rather than a UnityException.
			if(c == null || !c.moveToFirst())
			{
				if (c != null) c.close();
				throw new UnityException("Calendar not found.", false);
			}
		} catch (NumberFormatException nfe) {
			throw new UnityException("Calendar ID not a valid number.", false);
		}

		calendar.put("x-wr-calname", c.getString(c.getColumnIndex("displayName")));
		calendar.put("ownerAccount", c.getString(c.getColumnIndex("ownerAccount")));
		// Level 500 or higher maps to writable. The 700 set by `addCalendar` yields "0", and 200
		// yields "1".
		if (c.getInt(c.getColumnIndex("access_level")) >= 500){
			calendar.put("x-wr-readonly", "0");
		} else {
			calendar.put("x-wr-readonly", "1");
		}
		calendar.put("color", c.getString(c.getColumnIndex("color")));

		c.close();

		JSONObject jo = new JSONObject();
		JSONObject jo_getCalendarResult = new JSONObject();
		calendar.put("of", "calendar");
		jo_getCalendarResult.put("record", calendar);
		jo.put("result", jo_getCalendarResult);
		return jo.toString();
	}
	
	@Override
	public String deleteEvent(String eventID) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "deleteEvent id: " + eventID);
		
		String Result = "{ \"result\": \"FALSE\"}";
		
		int rows_deleted;
		try 
		{
			Uri eu = ContentUris.withAppendedId(getContentUri(Calendar.Events.CONTENT_URI), Long.parseLong(eventID));
			// NumberFormatException extends IllegalArgumentException, so a non-numeric ID also
			// ends in the "FALSE" result instead of throwing.
			rows_deleted = cr.delete(eu, null, null);
		} catch(IllegalArgumentException e) {
			return Result;
		}

		Log.i(TAG, "deleteEvent removed " + rows_deleted + " events.");

		// Success is reported even when zero rows were deleted.
		return "{ \"result\": \"\"}";
	}
	
	@Override
	public String deleteCalendar(String calendarID) throws JSONException, UnityException, SQLiteConstraintException
	{
		if(Config.V)
			Log.v(TAG, "deleteCalendar id: " + calendarID);
		
		// With no catch here, a non-numeric calendar ID throws NumberFormatException to the
		// caller.
		Uri calendar_uri = ContentUris.withAppendedId(getContentUri(Calendar.Calendars.CONTENT_URI), Long.parseLong(calendarID));
		int rows_deleted;

		rows_deleted = cr.delete(calendar_uri, null, null);
		
		Log.i(TAG, "deleteCalendar removed " + rows_deleted + " calendars(s).");

		return "{ \"result\": \"\"}";
	}
	
	@Override
	public void cleanAndPurge(String cookie, int group)
	{
		if(Config.V)
			Log.v(TAG, ".cleanAndPurge cookie: " + cookie);

		ContentValues values = new ContentValues();
		// Reset value for the dirty flag; the cookie is used only for logging.
		values.put("_sync_dirty", 0);

		// Group 0 handles events and group 1 calendars; any other value does nothing. Each branch
		// clears dirty flags and empties the matching deleted table, so the next modified and
		// deleted ID queries return the empty result until new changes occur.
		switch(group){
		case 0:  	// events
			
			cr.update(getContentUri(Calendar.Events.CONTENT_URI), values, "_sync_dirty=1", null);
			cr.delete(getContentUri(Calendar.Events.DELETED_CONTENT_URI),null,null);
			
			if(Config.D)
				Log.d(TAG, ".cleanAndPurge cleared dirty and deleted events" );
			
			break;
			
		case 1:		// calendars
			
			cr.update(getContentUri(Calendar.Calendars.CONTENT_URI), values, "_sync_dirty=1", null);
			cr.delete(getContentUri(Calendar.Calendars.DELETED_CONTENT_URI),null,null);
			
			if(Config.D)
				Log.d(TAG, ".cleanAndPurge cleared dirty and deleted calendars" );
			
			break;
			
		}
	}
	
	@Override
	public void debugDump()
	{
	}
	
	// currently adds no account restriction to the given selection
	private String limitToOurAccount(String where)
	{
		// Every caller in this class passes an empty string, so the selection these queries send
		// is exactly that argument.
		StringBuilder build = new StringBuilder(where);
	    return build.toString();
	}

	/**
	 * Returns its argument unchanged. It wraps every provider URI in this class except the two
	 * `sync_events=1` calendar queries.
	 */
	private Uri getContentUri(Uri uri) {
		return uri;
	}
}
