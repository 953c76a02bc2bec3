/*
 * Base of the stand-ins for the phone's content providers (its own stores, and those of the
 * separately installed calendar, notes and tasks apps), which the host (Robolectric) lacks. Each
 * keeps its tables in an in-memory SQLite database: a URI's first path segment names the table, a
 * second one the row id.
 */
package com.lorririo.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public abstract class Store extends ContentProvider {
	protected SQLiteDatabase db;

	/** The CREATE statements of this store's tables. */
	protected abstract String[] schema();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String sql : schema())
			db.execSQL(sql);
		return true;
	}

	/** The table a URI names. */
	protected String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	/** Returns the new row's URI: the table URI with the row id appended. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertOrThrow(table(uri), null, values);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A batch is applied whole or not at all, as the phone's providers do. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/** The selection narrowed to the row that a row URI names; args(uri, …) gives its arguments. */
	protected static String where(Uri uri, String selection) {
		return where("_id", id(uri), selection);
	}

	protected static String[] args(Uri uri, String[] selectionArgs) {
		return args(id(uri), selectionArgs);
	}

	/** The selection narrowed to column=value, unless value is null; args(value, …) gives its arguments. */
	protected static String where(String column, String value, String selection) {
		if (value == null)
			return selection;
		return TextUtils.isEmpty(selection) ? column + "=?" : column + "=? AND (" + selection + ")";
	}

	protected static String[] args(String value, String[] selectionArgs) {
		if (value == null)
			return selectionArgs;
		if (selectionArgs == null)
			return new String[] {value};
		String[] all = new String[selectionArgs.length + 1];
		all[0] = value;
		System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		return all;
	}

	/** Selection arguments in the form execSQL takes them. */
	protected static Object[] bind(String[] selectionArgs) {
		return selectionArgs == null ? new Object[0] : selectionArgs;
	}

	/** " WHERE selection", or nothing for an empty selection. */
	protected static String whereClause(String selection) {
		return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
	}

	private static String id(Uri uri) {
		return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
	}
}
