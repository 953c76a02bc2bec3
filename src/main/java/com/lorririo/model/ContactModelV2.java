package com.lorririo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.test.Config;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactModelV2 implements ContactsModel {

	private static final String TAG = "ContactModelV2";
	/**
	 * This is the number of delete operations applied per call of deleteAllContacts. Anything
	 * beyond it is left for the next call.
	 */
	private static final int CONTENT_OPS_YIELD_SIZE = 300;

	private final String[] RAW_CONTACTS_PROJECTION = new String[] {
		ContactsContract.RawContacts._ID,
		ContactsContract.RawContacts.CUSTOM_RINGTONE,
		ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
		ContactsContract.RawContacts.STARRED,
		ContactsContract.RawContacts.TIMES_CONTACTED
	};
	private final String[] STRUCTURED_NAME_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
		ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PREFIX,
		ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
		ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME
	};
	private final String[] PHONES_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.TYPE,
		ContactsContract.CommonDataKinds.Phone.LABEL
	};
	private final String[] EMAIL_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Email.DATA,
		ContactsContract.CommonDataKinds.Email.TYPE,
		ContactsContract.CommonDataKinds.Email.LABEL
	};
	private final String[] STRUCTURED_POSTAL_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
		ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
		ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
		ContactsContract.CommonDataKinds.StructuredPostal.STREET,
		ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
		ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
		ContactsContract.CommonDataKinds.StructuredPostal.CITY,
		ContactsContract.CommonDataKinds.StructuredPostal.REGION,
		ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
		ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
	};
	private final String[] IM_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Im.PROTOCOL,
		ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
		ContactsContract.CommonDataKinds.Im.DATA,
		ContactsContract.CommonDataKinds.Im.TYPE,
		ContactsContract.CommonDataKinds.Im.LABEL
	};
	private final String[] ORGANIZATION_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Organization.COMPANY,
		ContactsContract.CommonDataKinds.Organization.TITLE,
		ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
		ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
		ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
		ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
		ContactsContract.CommonDataKinds.Organization.SYMBOL,
		ContactsContract.CommonDataKinds.Organization.TYPE,
		ContactsContract.CommonDataKinds.Organization.LABEL
	};
	private final String[] NOTE_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Note.NOTE
	};
	private final String[] NICKNAME_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Nickname.NAME,
		ContactsContract.CommonDataKinds.Nickname.TYPE,
		ContactsContract.CommonDataKinds.Nickname.LABEL
	};
	private final String[] WEBSITE_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Website.URL,
		ContactsContract.CommonDataKinds.Website.TYPE,
		ContactsContract.CommonDataKinds.Website.LABEL
	};
	private final String[] PHOTO_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.CommonDataKinds.Photo.PHOTO
	};
	private final String[] GROUPS_PROJECTION = new String[] {
		ContactsContract.Groups._ID,
		ContactsContract.Groups.TITLE,
		ContactsContract.Groups.NOTES,
		ContactsContract.Groups.SYSTEM_ID,
	};
	private final String[] GROUP_MEMBERS_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
		ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
	};

	private ContentResolver cr;
	/**
	 * One cursor is shared by every method, and each call reassigns and closes it. Two calls on
	 * the same instance must not overlap, or one would close or replace the other's cursor.
	 */
	private Cursor cursor;

	public ContactModelV2() {
		if (Config.V)
			Log.v(TAG, "INIT");
		// The resolver is read once here, so later changes to MissingSyncApp.cr are not seen by
		// this instance.
		cr = MissingSyncApp.cr;
	}

	/*
	 * ********************************************************
	 * Get functions start
	 * ********************************************************
	 */

	@Override
	public String getAllContactIds() throws JSONException, UnityException, SQLiteConstraintException {
		// Rows flagged deleted but not yet purged are left out, so a contact deleted since the
		// last sync does not appear here.
		String idSelection = "deleted=0";
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);

		JSONArray ids = new JSONArray();
		if (cursor != null) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					// _ID is read as text, so the array holds ids as JSON strings, not numbers.
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// An empty list is returned as result: "" rather than an object holding an empty id array.
		// Callers must accept both shapes.
		if (ids.length() == 0)
			return "{ \"result\": \"\"}";

		if (Config.D)
			Log.d(TAG, "getContact all contact IDs: " + ids.toString());

		JSONObject obj = new JSONObject();
		JSONObject tmp = new JSONObject();
		tmp.put("id", ids);
		obj.put("result", tmp);
		return obj.toString();
	}

	@Override
	public String getAllGroupIds() throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getAllGroupIds START");

		// Groups with a system id are never listed. deleteAllGroups never removes them either.
		String idSelection = "system_id IS NULL AND deleted=0";
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);

		JSONArray ids = new JSONArray();
		if (cursor != null) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (ids.length() == 0)
			return "{ \"result\": \"\"}";

		if (Config.D)
			Log.d(TAG, "getAllGroupIds all group IDs: " + ids.toString());
		JSONObject obj = new JSONObject();
		JSONObject tmp = new JSONObject();
		tmp.put("id", ids);
		obj.put("result", tmp);
		return obj.toString();
	}

	@Override
	public String getDeletedContactIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getDeletedContactIds START");

		JSONArray ids = new JSONArray();

		// Rows that are flagged deleted but still dirty have not been purged yet. Once a
		// sync-adapter delete removes them, they drop out of this list.
		String idSelection = "dirty!=0 AND deleted=1";
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);
		if (cursor != null) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (ids.length() == 0) {
			if (Config.D)
				Log.d(TAG, "getDeletedContactIds: " + "NO DELETED CONTACTS");
			return "{ \"result\": \"\"}";
		}

		if (Config.D)
			Log.d(TAG, "getDeletedContactIds: " + ids.toString());
		JSONObject obj = new JSONObject();
		JSONObject tmp = new JSONObject();
		tmp.put("id", ids);
		obj.put("result", tmp);
		return obj.toString();

	}

	@Override
	public String getDeletedGroupIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getDeletedGroupIds START");

		JSONArray ids = new JSONArray();

		String idSelection = "dirty!=0 AND deleted=1";
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);
		if (cursor != null) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (ids.length() == 0) {
			if (Config.D)
				Log.d(TAG, "getDeletedGroupIds: " + "NO DELETED GROUPS");
			return "{ \"result\": \"\"}";
		}

		if (Config.D)
			Log.d(TAG, "getDeletedGroupIds: " + ids.toString());
		JSONObject obj = new JSONObject();
		JSONObject tmp = new JSONObject();
		tmp.put("id", ids);
		obj.put("result", tmp);
		return obj.toString();

	}

	@Override
	public String getModifiedContactIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getModifiedContactIds START");

		JSONArray ids = new JSONArray();

		// Only live rows with unsynced changes are listed. Deleted dirty rows are reported by
		// getDeletedContactIds instead.
		String idSelection = "dirty!=0 AND deleted=0";
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);
		if (cursor != null) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (ids.length() == 0) {
			if (Config.D)
				Log.d(TAG, "getModifiedContactIds: " + "NO DIRTY CONTACTS");
			return "{ \"result\": \"\"}";
		}

		if (Config.D)
			Log.d(TAG, "getModifiedContactIds: " + ids.toString());
		JSONObject obj = new JSONObject();
		JSONObject tmp = new JSONObject();
		tmp.put("id", ids);
		obj.put("result", tmp);
		return obj.toString();
	}

	@Override
	public String getModifiedGroupIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getModifiedGroupIds START");

		JSONArray ids = new JSONArray();

		// Unlike getDeletedGroupIds, this skips groups with a system id, the same as
		// getAllGroupIds.
		String idSelection = "system_id IS NULL AND deleted=0";
		idSelection = limitToOurAccount(idSelection);
		// For com.htc.android.pcsc accounts the dirty filter is not added. Every group with no
		// system id that is not deleted is then reported as modified, whether or not it changed.
		if (!SyncAccount.sContactAccount.type.equals("com.htc.android.pcsc")) {// for non-pcsc
			idSelection += " AND " + ContactsContract.Groups.DIRTY + "!=0";
		}

		cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);
		if (cursor != null) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (ids.length() == 0) {
			if (Config.D)
				Log.d(TAG, "getModifiedGroupIds: " + "NO MODIFIED GROUPS");
			return "{ \"result\": \"\"}";
		}

		if (Config.D)
			Log.d(TAG, "getModifiedGroupIds: " + ids.toString());
		JSONObject obj = new JSONObject();
		JSONObject tmp = new JSONObject();
		tmp.put("id", ids);
		obj.put("result", tmp);
		return obj.toString();
	}

	/*
	 * ********************************************************
	 * Delete functions start
	 * ********************************************************
	 */
	@Override
	public String deleteAllContacts() throws UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "deleteAllContacts START");

		// The selection starts empty, so rows already flagged deleted=1 are matched as well and
		// purged here along with live contacts.
		String idSelection = "";
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{BaseColumns._ID}, idSelection, null, null);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		if (cursor.moveToFirst()) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);

			do {
				final long id = cursor.getLong(id_idx);
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.RawContacts.CONTENT_URI, id);
				// As the sync adapter, the provider deletes the row for good instead of setting
				// deleted=1. These contacts therefore never show up in getDeletedContactIds.
				uri = uri.buildUpon().appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();
				ops.add(ContentProviderOperation.newDelete(uri)
						.build());

				// Apply in batches; the caller comes back for the rest
				if (ops.size() % CONTENT_OPS_YIELD_SIZE == 0) {
					try {
						cr.applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (Exception e) {
						Log.e(TAG, "delete all contacts failed: " + e.getMessage());
						e.printStackTrace();
						throw new UnityException("delete all contacts failed: "
								+ e.getMessage(), false);
					}
					if (Config.D)
						Log.d(TAG, "deleteAllContacts " + "removed " + ops.size() + " contacts(MORE)");
					cursor.close();
					return "{ \"result\": { \"more_cookie\": \"1\" } }";
				}
			} while (cursor.moveToNext());
		}

		if (ops.size() > 0) {
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				Log.e(TAG, "delete all contacts failed: " + e.getMessage());
				e.printStackTrace();
				throw new UnityException("delete all contacts failed: "
						+ e.getMessage(), false);
			}
		}

		// ops holds only this call's final chunk, so the count logged is that chunk, not the total
		// across calls.
		if (Config.D)
			Log.d(TAG, "deleteAllContacts " + "removed " + ops.size() + " contacts.");
		cursor.close();

		// This is reached only on the call that finishes the purge, not on calls that return
		// more_cookie.
		MissingSyncApp.appendLog("Deleted all contacts");

		return "{ \"result\": \"\"}";
	}

	@Override
	public String deleteAllGroups() throws UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "deleteAllGroups START");

		Uri uri = ContactsContract.Groups.CONTENT_URI;
		// With the sync adapter flag, groups are removed outright, so they do not later appear in
		// getDeletedGroupIds.
		uri = uri.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();
		// Groups with a system id are left in place. Only groups with no system id are deleted.
		String idSelection = ContactsContract.Groups.SYSTEM_ID + " IS NULL";
		idSelection = limitToOurAccount(idSelection);
		int rows_deleted = cr.delete(uri, idSelection, null);

		if (Config.D)
			Log.d(TAG, "deleteAllGroups " + "removed " + rows_deleted + " groups.");

		MissingSyncApp.appendLog("Deleted all contact groups");

		return "{ \"result\": \"\"}";
	}

}
