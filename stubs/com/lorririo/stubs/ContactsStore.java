/*
 * Stand-in for the phone's contacts provider (com.android.contacts), which the host (Robolectric)
 * lacks: raw_contacts, data, groups and settings. As on a phone, a change that is not made as a sync
 * adapter (caller_is_syncadapter) marks its raw contact or group dirty, and such a delete only flags
 * the row deleted; a sync adapter's changes leave dirty alone and its deletes are real.
 */
package com.lorririo.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.List;

public class ContactsStore extends Store {

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
				+ " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER,"
				+ " aggregation_mode INTEGER DEFAULT 0)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
				+ " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
			"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, title TEXT,"
				+ " notes TEXT, system_id TEXT, group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)",
			"CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER DEFAULT 0,"
				+ " should_sync INTEGER DEFAULT 1)",
		};
	}

	/** raw_contacts/<id>/data (RawContacts.Data.CONTENT_DIRECTORY) is that raw contact's data rows. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 3)
			return db.query("data", projection, where(Data.RAW_CONTACT_ID, path.get(1), selection),
					args(path.get(1), selectionArgs), null, null, sortOrder);
		// account_name and account_type query parameters limit the rows to that account
		String name = uri.getQueryParameter(ContactsContract.Settings.ACCOUNT_NAME);
		String type = uri.getQueryParameter(ContactsContract.Settings.ACCOUNT_TYPE);
		return super.query(uri, projection, where(ContactsContract.Settings.ACCOUNT_TYPE, type, where(ContactsContract.Settings.ACCOUNT_NAME, name, selection)),
				args(type, args(name, selectionArgs)), sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		List<String> path = uri.getPathSegments();
		if (path.size() == 3) {
			values.put(Data.RAW_CONTACT_ID, path.get(1));
			uri = Data.CONTENT_URI.buildUpon().encodedQuery(uri.getEncodedQuery()).build();
		}
		if (tracked(uri) && !syncAdapter(uri))
			values.put("dirty", 1);
		Uri row = super.insert(uri, values);
		if (table(uri).equals("data")) {
			String[] id = {row.getLastPathSegment()};
			touch(uri, "_id=?", id);
			name("_id=?", id, values);
		}
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (tracked(uri) && !syncAdapter(uri)) {
			values = new ContentValues(values);
			values.put("dirty", 1);
		}
		boolean data = table(uri).equals("data");
		if (data)
			touch(uri, where(uri, selection), args(uri, selectionArgs));
		int count = super.update(uri, values, selection, selectionArgs);
		if (data)
			name(where(uri, selection), args(uri, selectionArgs), values);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (tracked(uri) && !syncAdapter(uri)) {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			values.put("dirty", 1);
			return super.update(uri, values, selection, selectionArgs);
		}
		String where = where(uri, selection);
		String[] args = args(uri, selectionArgs);
		if (table(uri).equals("data"))
			touch(uri, where, args);
		if (table(uri).equals("raw_contacts"))
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + whereClause(where) + ")", bind(args));
		return super.delete(uri, selection, selectionArgs);
	}

	/** Marks dirty the raw contacts of the data rows that the selection names, unless a sync adapter changes them. */
	private void touch(Uri uri, String where, String[] args) {
		if (!syncAdapter(uri))
			db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id IN (SELECT raw_contact_id FROM data" + whereClause(where) + ")", bind(args));
	}

	/**
	 * Gives the structured-name rows that the selection names a display name built from their parts,
	 * "prefix given middle family, suffix", unless the caller gave one.
	 */
	private void name(String where, String[] args, ContentValues values) {
		if (values.containsKey(StructuredName.DISPLAY_NAME))
			return;
		Cursor c = db.query("data", new String[] {Data._ID, StructuredName.PREFIX, StructuredName.GIVEN_NAME,
				StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX},
				where(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, where), args(StructuredName.CONTENT_ITEM_TYPE, args), null, null, null);
		while (c.moveToNext()) {
			StringBuilder name = new StringBuilder();
			for (int i = 1; i <= 4; i++) {
				if (!TextUtils.isEmpty(c.getString(i)))
					name.append(name.length() > 0 ? " " : "").append(c.getString(i));
			}
			if (!TextUtils.isEmpty(c.getString(5)))
				name.append(name.length() > 0 ? ", " : "").append(c.getString(5));
			ContentValues display = new ContentValues();
			display.put(StructuredName.DISPLAY_NAME, name.length() > 0 ? name.toString() : null);
			db.update("data", display, "_id=?", new String[] {c.getString(0)});
		}
		c.close();
	}

	/** Whether the table keeps dirty and deleted flags. */
	private boolean tracked(Uri uri) {
		return table(uri).equals("raw_contacts") || table(uri).equals("groups");
	}

	private static boolean syncAdapter(Uri uri) {
		String value = uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER);
		return value != null && !value.equals("0") && !value.equalsIgnoreCase("false");
	}
}
