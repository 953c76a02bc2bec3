/*
 * Stand-in for the provider of the separately installed calendar app (com.lorririo.calendar), which
 * the host (Robolectric) lacks: calendars, events and reminders, and the ids of deleted calendars and
 * events. Like that app, it marks a calendar or event changed (_sync_dirty=1) unless the writer sets
 * _sync_dirty itself, and records the id of each calendar or event deleted in deleted_calendars or
 * deleted_events, whoever the caller; the sync clears both.
 */
package com.lorririo.stubs;

import android.content.ContentValues;
import android.net.Uri;

public class CalendarStore extends Store {

	/** Table names are those the calendar app uses (SQLite finds Events for the path events). */
	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_account TEXT, _sync_account_type TEXT,"
				+ " _sync_dirty INTEGER DEFAULT 1, ownerAccount TEXT, name TEXT, displayName TEXT, hidden INTEGER DEFAULT 0,"
				+ " location TEXT, selected INTEGER DEFAULT 1, access_level INTEGER, timezone TEXT, sync_events INTEGER DEFAULT 0,"
				+ " color INTEGER)",
			"CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_account TEXT, _sync_account_type TEXT,"
				+ " _sync_id TEXT, _sync_dirty INTEGER DEFAULT 1, hasAttendeeData INTEGER DEFAULT 0, calendar_id INTEGER,"
				+ " title TEXT, description TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER,"
				+ " eventTimezone TEXT, duration TEXT, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, originalEvent TEXT,"
				+ " originalInstanceTime INTEGER, hasAlarm INTEGER DEFAULT 0)",
			"CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)",
			"CREATE TABLE deleted_calendars (_id INTEGER)",
			"CREATE TABLE deleted_events (_id INTEGER)",
		};
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (tracked(uri) && !values.containsKey("_sync_dirty")) {
			values = new ContentValues(values);
			values.put("_sync_dirty", 1);
		}
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (tracked(uri))
			db.execSQL("INSERT INTO deleted_" + table(uri) + " (_id) SELECT _id FROM " + table(uri)
					+ whereClause(where(uri, selection)), bind(args(uri, selectionArgs)));
		return super.delete(uri, selection, selectionArgs);
	}

	/** Whether changes to the table are tracked. */
	private boolean tracked(Uri uri) {
		return table(uri).equals("calendars") || table(uri).equals("events");
	}
}
