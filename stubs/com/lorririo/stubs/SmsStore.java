/*
 * Stand-in for the phone's SMS provider (sms), which the host (Robolectric) lacks: one table of
 * messages, content://sms/inbox and content://sms/sent being the messages of type 1 and 2.
 */
package com.lorririo.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsStore extends Store {
	/** The boxes, each at the index of its message type. */
	private static final List<String> BOXES = Arrays.asList("", "inbox", "sent");

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, address TEXT, date INTEGER, body TEXT)",
		};
	}

	@Override
	protected String table(Uri uri) {
		return "sms";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String type = type(uri);
		return super.query(uri, projection, where("type", type, selection), args(type, selectionArgs), sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String type = type(uri);
		if (type != null) {
			values = new ContentValues(values);
			values.put("type", type);
		}
		return super.insert(uri, values);
	}

	/** The message type of a box URI, or null for the whole store. */
	private static String type(Uri uri) {
		int type = BOXES.indexOf(uri.getLastPathSegment());
		return type > 0 ? String.valueOf(type) : null;
	}
}
