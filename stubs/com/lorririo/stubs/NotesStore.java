/*
 * Stand-in for the provider of the separately installed notes app (com.lorririo.fliqnotes), which
 * the host (Robolectric) lacks: notes and categories, and the change records adds, modifies and
 * deletes. Like that app, it records the uuid of each note inserted, updated or deleted in adds,
 * modifies or deletes, whoever the caller; the sync clears them.
 */
package com.lorririo.stubs;

import android.content.ContentValues;
import android.net.Uri;

public class NotesStore extends Store {
	/** The tables that the tasks app shares. */
	static final String CATEGORIES = "CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, category TEXT, userOrder TEXT, color TEXT)";
	static final String ADDS = "CREATE TABLE adds (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT)";
	static final String MODIFIES = "CREATE TABLE modifies (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT)";
	static final String DELETES = "CREATE TABLE deletes (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT)";

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, category TEXT, title TEXT, noteBody TEXT,"
				+ " creationDate TEXT, modificationDate TEXT, type TEXT)",
			CATEGORIES, ADDS, MODIFIES, DELETES,
		};
	}

	/** The table whose changes are recorded. */
	protected String items() {
		return "notes";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = super.insert(uri, values);
		if (table(uri).equals(items()))
			record("adds", "_id=?", new String[] {row.getLastPathSegment()});
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = super.update(uri, values, selection, selectionArgs);
		if (table(uri).equals(items()))
			record("modifies", where(uri, selection), args(uri, selectionArgs));
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (table(uri).equals(items()))
			record("deletes", where(uri, selection), args(uri, selectionArgs));
		return super.delete(uri, selection, selectionArgs);
	}

	/** Records in a change table the uuids of the items that the selection names. */
	private void record(String changes, String where, String[] args) {
		db.execSQL("INSERT INTO " + changes + " (uuid) SELECT uuid FROM " + items() + whereClause(where), bind(args));
	}
}
