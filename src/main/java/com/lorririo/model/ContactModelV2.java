package com.lorririo.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.R;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.Utility;
import com.lorririo.test.Config;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts model that reads and writes the Android contacts provider through the shared
 * ContentResolver cr and turns raw-contact data rows into the JSON records used by the sync
 * protocol.
 * Contact and group access through ContactsContract, exchanged as JSON strings shaped
 * {"result":{"record":{...}}}.
 */
public class ContactModelV2 implements ContactsModel {

	private static final String TAG = "ContactModelV2";
	/**
	 * Batch size for deleteAllContacts. Once 300 delete operations are queued, that method applies
	 * them and returns a more_cookie reply instead of continuing. The group methods use the
	 * literal 300 for their own batches rather than this constant.
	 */
	private static final int CONTENT_OPS_YIELD_SIZE = 300;

	/**
	 * Raw-contact columns read by getContact, getContactWithFakeUid and the account checks in
	 * checkContact. The readers look each column up by name and skip any whose index is negative,
	 * so dropping a column from this list removes that key from the JSON record instead of making
	 * the read fail.
	 */
	private final String[] RAW_CONTACTS_PROJECTION = new String[] {
		ContactsContract.RawContacts._ID,
		ContactsContract.RawContacts.CUSTOM_RINGTONE,
		ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
		ContactsContract.RawContacts.STARRED,
		ContactsContract.RawContacts.TIMES_CONTACTED,
		ContactsContract.RawContacts.LAST_TIME_CONTACTED
	};
	/**
	 * DISPLAY_NAME is read only by checkContact, which matches contacts by it. The other columns
	 * become the last, first, middle, prefix, suffix and phonetic *pron keys. Data._ID and
	 * RAW_CONTACT_ID are listed so that one projection serves both lookup by raw contact and
	 * lookup by display name.
	 */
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
	/**
	 * Every projection for a kind that can hold several rows includes Data._ID. The readers send
	 * that value back as the item's "id", and modifyContact uses it to update that exact row
	 * instead of inserting a new one.
	 */
	private final String[] PHONES_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.TYPE,
		ContactsContract.CommonDataKinds.Phone.LABEL
	};
	/**
	 * Email.DATA and Email.ADDRESS name the same provider column. That is why
	 * getContactWithFakeUid can read Email.ADDRESS from this projection, and why addContact writes
	 * ADDRESS while modifyContact writes DATA.
	 */
	private final String[] EMAIL_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Email.DATA,
		ContactsContract.CommonDataKinds.Email.TYPE,
		ContactsContract.CommonDataKinds.Email.LABEL
	};
	/**
	 * FORMATTED_ADDRESS is read into the "address" key but never written back; addContact and
	 * modifyContact write only the separate parts. mergeContact still compares it when it decides
	 * whether two addresses are the same.
	 */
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
	/**
	 * PROTOCOL and CUSTOM_PROTOCOL are read together and turned into the "service" key by
	 * androidToUnityIMServiceType. CUSTOM_PROTOCOL supplies the name only when PROTOCOL holds the
	 * custom code.
	 */
	private final String[] IM_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Im.PROTOCOL,
		ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
		ContactsContract.CommonDataKinds.Im.DATA,
		ContactsContract.CommonDataKinds.Im.TYPE,
		ContactsContract.CommonDataKinds.Im.LABEL
	};
	/**
	 * Only COMPANY, TITLE, DEPARTMENT, OFFICE_LOCATION, TYPE and LABEL reach the JSON record.
	 * COMPANY is also the value checkContact compares when it matches a device contact against
	 * contacts in the sync account.
	 */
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
	/**
	 * Notes have no type or label; the record item is only the note text and its row id.
	 */
	private final String[] NOTE_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Note.NOTE
	};
	/**
	 * Nickname rows keep their own type codes, which are mapped by the nickname helpers at the end
	 * of the class.
	 */
	private final String[] NICKNAME_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Nickname.NAME,
		ContactsContract.CommonDataKinds.Nickname.TYPE,
		ContactsContract.CommonDataKinds.Nickname.LABEL
	};
	/**
	 * Website URL, type and label become the value, type and label keys of each "urls" item.
	 */
	private final String[] WEBSITE_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Website.URL,
		ContactsContract.CommonDataKinds.Website.TYPE,
		ContactsContract.CommonDataKinds.Website.LABEL
	};
	/**
	 * The raw contact id is filtered in the query, so only the row id and the photo blob are
	 * needed here.
	 */
	private final String[] PHOTO_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.CommonDataKinds.Photo.PHOTO
	};
	/**
	 * Only _ID, TITLE and NOTES are read back; getColumnIndex below depends on these names being
	 * in the projection.
	 * TITLE and NOTES must stay in this projection, because getGroupWithFakeUid looks them up by
	 * column name.
	 */
	private final String[] GROUPS_PROJECTION = new String[] {
		ContactsContract.Groups._ID,
		ContactsContract.Groups.TITLE,
		ContactsContract.Groups.NOTES,
		ContactsContract.Groups.SYSTEM_ID,
	};
	/**
	 * The RAW_CONTACT_ID of each membership row becomes one entry in the "members" list of
	 * getGroup and getGroupWithFakeUid.
	 */
	private final String[] GROUP_MEMBERS_PROJECTION = new String[] {
		ContactsContract.Data._ID,
		ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
		ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
	};

	/**
	 * Taken from MissingSyncApp.cr when the model is built. Every query, update, delete and
	 * applyBatch in the class goes through this one resolver.
	 */
	private ContentResolver cr;
	/**
	 * Shared by all methods. Each method reassigns it, reads it and closes it before issuing its
	 * next query. Methods that call other methods of this class while a cursor of their own is
	 * open keep that cursor in a local variable, as moveContactsToMSAccount and checkContact do,
	 * because the callee replaces this field.
	 */
	private Cursor cursor;

	public ContactModelV2() {
		if (Config.V)
			Log.v(TAG, "INIT");
		// The resolver is read once here, so MissingSyncApp.cr must already be set before the
		// model is constructed.
		cr = MissingSyncApp.cr;
	}

	/*
	 * ********************************************************
	 * Get functions start
	 * ********************************************************
	 */

	@Override
	public String getAllContactIds() throws JSONException, UnityException, SQLiteConstraintException {
		// Lists every raw contact of the sync account that is not flagged deleted. Rows that are
		// flagged deleted but not yet purged are reported by getDeletedContactIds instead.
		String idSelection = "deleted=0";
		// limitToOurAccount joins the account test with AND, giving "deleted=0 AND
		// (account_name=... AND account_type=...)", or an IS NULL test when no sync account is
		// set.
		idSelection = limitToOurAccount(idSelection);

		cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[]{BaseColumns._ID}, idSelection, null, null);

		JSONArray ids = new JSONArray();
		// A null cursor is treated like an empty result rather than an error, so a failed query
		// reports no ids.
		if (cursor != null) {
			// The id column is looked up once before the loop because the projection holds only
			// _ID.
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getString(id_idx));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// An empty list is returned as an empty string under "result", not as an object with an
		// empty id array, so callers must accept both shapes.
		if (ids.length() == 0)
			return "{ \"result\": \"\"}";

		if (Config.D)
			Log.d(TAG, "getContact all contact IDs: " + ids.toString());

		// A non-empty result has the shape {"result":{"id":["12","15"]}}. The ids are strings
		// because they are read with getString.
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

		// system_id IS NULL leaves out the groups the provider defines itself, so only
		// user-created groups of the account are listed.
		String idSelection = "system_id IS NULL AND deleted=0";
		idSelection = limitToOurAccount(idSelection);

		// Groups are queried from Groups.CONTENT_URI; the account columns in the selection carry
		// the same names as in RawContacts, so limitToOurAccount works here as well.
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

		// Same empty reply as for contacts: { "result": ""}.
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

		// Deleted rows that are still dirty are ones the provider has only flagged. They stay in
		// the table until cleanAndPurge removes them with the same dirty-and-deleted test, so a
		// contact keeps appearing here until that purge runs.
		String idSelection = "dirty!=0 AND deleted=1";
		idSelection = limitToOurAccount(idSelection);

		// Only _ID is fetched; the caller gets the ids alone and the contents are no longer
		// readable through getContact's data queries once purged.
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

		// Groups follow the same flag-then-purge path as raw contacts; cleanAndPurge with
		// recordType 1 removes what this reports.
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

		// Dirty but not deleted means added or changed on the device since cleanAndPurge last
		// cleared the dirty flags. Writes made by this class with the sync-adapter flag do not set
		// dirty, which is why the move methods set it by hand.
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

		// Starts from the same filter as getAllGroupIds. The dirty test is added only when the
		// sync account's type differs from the one compared below, so for that one account type
		// every user group of the account is reported as modified.
		String idSelection = "system_id IS NULL AND deleted=0";
		idSelection = limitToOurAccount(idSelection);
		// Reads SyncAccount.sContactAccount.type directly, so this method needs a sync account to
		// be set.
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
		// Deletes the account's raw contacts in batches, one batch per call, and signals with
		// more_cookie that the caller must call again.
		if (Config.V)
			Log.v(TAG, "deleteAllContacts START");

		String idSelection = "";
		// The selection is empty, so limitToOurAccount returns only the parenthesised account
		// test, with no leading AND.
		idSelection = limitToOurAccount(idSelection);

		// Fetches all raw contacts of the account, including ones already flagged deleted, since
		// the selection has no deleted test.
		cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{BaseColumns._ID}, idSelection, null, null);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		if (cursor.moveToFirst()) {
			final int id_idx = cursor.getColumnIndex(BaseColumns._ID);

			do {
				final long id = cursor.getLong(id_idx);
				// Each delete targets one raw contact by id with the sync-adapter flag set, which
				// makes the provider remove the row instead of only flagging it deleted and dirty.
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.RawContacts.CONTENT_URI, id);
				// Without this parameter the deleted contacts would come back from
				// getDeletedContactIds on the next sync.
				uri = uri.buildUpon().appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();
				// The operations are only queued here; nothing is deleted until applyBatch runs.
				ops.add(ContentProviderOperation.newDelete(uri)
						.build());

				// Apply in batches; the caller comes back for the rest
				if (ops.size() % CONTENT_OPS_YIELD_SIZE == 0) {
					try {
						cr.applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (Exception e) {
						Log.e(TAG, "delete all contacts failed: " + e.getMessage());
						e.printStackTrace();
						cursor.close();
						throw new UnityException("delete all contacts failed: "
								+ e.getMessage(), false);
					}
					if (Config.D)
						Log.d(TAG, "deleteAllContacts " + "removed " + ops.size() + " contacts(MORE)");
					cursor.close();
					// Returning more_cookie "1" after 300 deletions leaves the rest for the next
					// call. The deleted rows are gone, so the next query starts again with only
					// the remaining contacts. Example: 750 contacts take three calls, deleting
					// 300, 300 and then 150, and only the last call returns the empty result and
					// writes the log line.
					return "{ \"result\": { \"more_cookie\": \"1\" } }";
				}
			} while (cursor.moveToNext());
		}

		// The remainder below 300 is applied once after the loop; with nothing queued the batch is
		// skipped.
		if (ops.size() > 0) {
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				Log.e(TAG, "delete all contacts failed: " + e.getMessage());
				e.printStackTrace();
				cursor.close();
				throw new UnityException("delete all contacts failed: "
						+ e.getMessage(), false);
			}
		}

		if (Config.D)
			Log.d(TAG, "deleteAllContacts " + "removed " + ops.size() + " contacts.");
		cursor.close();

		// This log line is written only on the call that finishes the deletion, not on the calls
		// that return more_cookie.
		MissingSyncApp.appendLog("Deleted all contacts");

		return "{ \"result\": \"\"}";
	}

	@Override
	public String deleteAllGroups() throws UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "deleteAllGroups START");

		// A single provider delete, not a batch, removes every non-system group of the account.
		// The sync-adapter flag removes the rows instead of flagging them, and rows_deleted is
		// only logged.
		Uri uri = ContactsContract.Groups.CONTENT_URI;
		uri = uri.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();
		// SYSTEM_ID IS NULL keeps provider-defined groups out of the delete.
		String idSelection = ContactsContract.Groups.SYSTEM_ID + " IS NULL";
		idSelection = limitToOurAccount(idSelection);
		int rows_deleted = cr.delete(uri, idSelection, null);

		if (Config.D)
			Log.d(TAG, "deleteAllGroups " + "removed " + rows_deleted + " groups.");

		MissingSyncApp.appendLog("Deleted all contact groups");

		return "{ \"result\": \"\"}";
	}


	/**
	 * Adds a contact to the contact provider. </p> Throws UnityException,
	 * SQLiteConstraintException or JSONException on errors.
	 * 
	 * @param contact: JSON representation of a Unity contact {@link ContactModelV2}
	 * @return JSON string, containing array of operation result {@link UnityContactIdMap#generateIdMappedJsonResponse(String[])}
	 * @throws UnityException
	 * @throws SQLiteConstraintException
	 * @throws JSONException
	 */
	@Override
	public String addContact(JSONObject contact) throws JSONException, UnityException, SQLiteConstraintException {
		// Turns one protocol contact into a raw-contact insert followed by one data-row insert per
		// item, all applied in a single batch, and maps each client uid to the new row id.
		if (Config.V)
			Log.v(TAG, "addContact START: " + contact.toString());

		// maps unity IDs to the android IDs of the inserted rows
		UnityContactIdMap recMap = new UnityContactIdMap();

		// batch of ContentProviderOperation
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// generic value container
		ContentValues values = new ContentValues();


		// add base contact record
		values.clear();

		// Aggregation is suspended for the inserted raw contact. modifyContact sets it back to the
		// default mode at the end of its batch when the contact is later rewritten.
		values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED);

		// For contacts specific to this account then include account info.
		if (SyncAccount.sContactAccount != null) {
			// With a sync account the row is tied to it; without one both account columns are
			// null, which matches the IS NULL branch of limitToOurAccount, so the id queries still
			// find the contact.
			values.put(RawContacts.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
			values.put(RawContacts.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		}
		else {
			// Explicit nulls make the insert state the missing account rather than leaving the
			// columns to provider defaults.
			values.putNull(RawContacts.ACCOUNT_TYPE);
			values.putNull(RawContacts.ACCOUNT_NAME);
		}

		// custom_ringtone 
		if (contact.has("custom_ringtone"))
			values.put(RawContacts.CUSTOM_RINGTONE, contact.getString("custom_ringtone"));
		// send_to_voicemail 
		if (contact.has("send_to_voicemail"))
			values.put(RawContacts.SEND_TO_VOICEMAIL, contact.getString("send_to_voicemail"));
		// starred 
		if (contact.has("starred"))
			values.put(RawContacts.STARRED, contact.getString("starred"));
		// times_contacted 
		if (contact.has("times_contacted"))
			values.put(RawContacts.TIMES_CONTACTED, contact.getString("times_contacted"));
		//last_time_contacted
		if (contact.has("last_time_contacted"))
			values.put(RawContacts.LAST_TIME_CONTACTED, contact.getString("last_time_contacted"));

		// The raw-contact insert must be operation 0. Every data-row insert below uses
		// withValueBackReference(RAW_CONTACT_ID, 0) to take the new contact's id from the result
		// of this first operation.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
		builder.withValues(values);
		// Later operations are appended after this one, so the order of the whole list is raw
		// contact, then phones, emails, IMs, addresses, organizations, notes, nicknames, urls,
		// name and photo.
		ops.add(builder.build());

		// The record's uid is mapped to the placeholder "##ID##", which
		// generateIdMappedJsonResponse replaces with the first inserted id, the raw contact's own.
		// The uid key is required; without it getString throws JSONException before anything is
		// written.
		recMap.putRecord(contact.getString("uid"), "##ID##");

		int count; // for counting array indices

		/* JOB: add phones */
		if (contact.has("phones")) {
			// Each phone needs "value" and "uid", and "type" when it has no label. A missing key
			// throws JSONException out of the method before anything is written, because the batch
			// is applied only at the end.
			JSONArray contactPhones = contact.getJSONArray("phones");

			for (int count2 = 0; count2 < contactPhones.length(); count2++) {
				JSONObject each = contactPhones.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				// The phone number is stored exactly as received; no formatting or normalisation
				// is applied here.
				values.put(Phone.NUMBER, each.getString("value"));
				// A label always wins over type: it is stored with TYPE_CUSTOM and the type string
				// is then not read at all.
				if (each.has("label")) {
					values.put(Phone.LABEL, each.getString("label"));
					values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
				} else {
					values.putNull(Phone.LABEL);
					// Unknown type strings map to 0 in unityToAndroidPhoneType, the same code as
					// TYPE_CUSTOM, and read back from getContact as "other".
					values.put(Phone.TYPE, unityToAndroidPhoneType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				// Back reference 0 fills RAW_CONTACT_ID with the id returned by the raw-contact
				// insert when the batch runs.
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putPhone(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add email address(es) */
		if (contact.has("emails")) {
			// Emails follow the same rules as phones: value and uid required, label overriding
			// type.
			JSONArray contactEmails = contact.getJSONArray("emails");

			for (int count2 = 0; count2 < contactEmails.length(); count2++) {
				JSONObject each = contactEmails.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				// Email.ADDRESS is the same column that getContact reads as Email.DATA.
				values.put(Email.ADDRESS, each.getString("value"));
				if (each.has("label")) {
					values.put(Email.LABEL, each.getString("label"));
					values.put(Email.TYPE, Email.TYPE_CUSTOM);
				} else {
					values.putNull(Email.LABEL);
					values.put(Email.TYPE, unityToAndroidEmailType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putEmail(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add IMs */
		if (contact.has("IMs")) {
			// IM entries use "user" for the account name and "service" for the network, unlike the
			// value key of the other kinds.
			JSONArray contactIMs = contact.getJSONArray("IMs");

			for (int count2 = 0; count2 < contactIMs.length(); count2++) {
				JSONObject each = contactIMs.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				values.put(Im.DATA, each.getString("user"));
				// The service name decides the protocol. Names not known to
				// unityToAndroidIMServiceType get -1, which is PROTOCOL_CUSTOM, and the name
				// itself is then kept in CUSTOM_PROTOCOL. Example: "Skype" gives 3 with
				// CUSTOM_PROTOCOL null, while "Matrix" gives -1 with CUSTOM_PROTOCOL "Matrix".
				int imType = unityToAndroidIMServiceType(each.getString("service"));
				values.put(Im.PROTOCOL, imType);
				// Keeping the original name for custom protocols lets androidToUnityIMServiceType
				// return the same service string when the contact is read back.
				if (imType == Im.PROTOCOL_CUSTOM) {
					values.put(Im.CUSTOM_PROTOCOL, each.getString("service"));
				} else {
					values.putNull(Im.CUSTOM_PROTOCOL);
				}
				if (each.has("label")) {
					values.put(Im.LABEL, each.getString("label"));
					values.put(Im.TYPE, Im.TYPE_CUSTOM);
				} else {
					values.putNull(Im.LABEL);
					values.put(Im.TYPE, unityToAndroidIMType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putIm(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add address(es) */
		if (contact.has("addresses")) {
			// All address parts are optional; absent ones are left out of this insert, while
			// modifyContact writes them as null.
			JSONArray contactAddrs = contact.getJSONArray("addresses");

			for (int count2 = 0; count2 < contactAddrs.length(); count2++) {
				JSONObject each = contactAddrs.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				// The protocol's "state" and "zip" keys map to REGION and POSTCODE; getContact
				// maps them back under the same names.
				if (each.has("street"))
					values.put(StructuredPostal.STREET, each.getString("street"));
				if (each.has("pobox"))
					values.put(StructuredPostal.POBOX, each.getString("pobox"));
				if (each.has("neighborhood"))
					values.put(StructuredPostal.NEIGHBORHOOD, each.getString("neighborhood"));
				if (each.has("city"))
					values.put(StructuredPostal.CITY, each.getString("city"));
				if (each.has("state"))
					values.put(StructuredPostal.REGION, each.getString("state"));
				if (each.has("zip"))
					values.put(StructuredPostal.POSTCODE, each.getString("zip"));
				if (each.has("country"))
					values.put(StructuredPostal.COUNTRY, each.getString("country"));
				// Label and type follow the same rule as phones, using the address type mapper.
				if (each.has("label")) {
					values.put(StructuredPostal.LABEL, each.getString("label"));
					values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
				} else {
					values.putNull(StructuredPostal.LABEL);
					values.put(StructuredPostal.TYPE, unityToAndroidAddressType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putAddr(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add organization(s) */
		if (contact.has("organizations")) {
			// Every organization in the array is inserted here, while modifyContact keeps only the
			// first one when it rewrites the contact.
			JSONArray contactJobs = contact.getJSONArray("organizations");

			for (int count2 = 0; count2 < contactJobs.length(); count2++) {
				JSONObject each = contactJobs.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				// The protocol key "jobtitle" maps to Organization.TITLE, and "office" to
				// OFFICE_LOCATION.
				if (each.has("company"))
					values.put(Organization.COMPANY, each.getString("company"));
				if (each.has("jobtitle"))
					values.put(Organization.TITLE, each.getString("jobtitle"));
				if (each.has("department"))
					values.put(Organization.DEPARTMENT, each.getString("department"));
				if (each.has("office"))
					values.put(Organization.OFFICE_LOCATION, each.getString("office"));
				if (each.has("label")) {
					values.put(Organization.LABEL, each.getString("label"));
					values.put(Organization.TYPE, Organization.TYPE_CUSTOM);
				} else {
					values.putNull(Organization.LABEL);
					values.put(Organization.TYPE, unityToAndroidOrganizationType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putOrg(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add note(s) */
		if (contact.has("notes")) {
			// Notes carry no type or label; each needs only value and uid.
			JSONArray contactNotes = contact.getJSONArray("notes");

			for (int count2 = 0; count2 < contactNotes.length(); count2++) {
				JSONObject each = contactNotes.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
				// The note text is stored unchanged.
				values.put(Note.NOTE, each.getString("value"));

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putNote(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add nickname(s) */
		if (contact.has("nicks")) {
			JSONArray contactNicknames = contact.getJSONArray("nicks");

			for (int count2 = 0; count2 < contactNicknames.length(); count2++) {
				JSONObject each = contactNicknames.getJSONObject(count2);

				// Nickname entries without a value are skipped entirely and get no uid mapping, so
				// they produce no id in the response.
				if (each.has("value")) {
					values.clear();
					values.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
					values.put(Nickname.NAME, each.getString("value"));
					if (each.has("label")) {
						values.put(Nickname.LABEL, each.getString("label"));
						values.put(Nickname.TYPE, Nickname.TYPE_CUSTOM);
					} else {
						values.putNull(Nickname.LABEL);
						values.put(Nickname.TYPE, unityToAndroidNicknameType(each.getString("type")));
					}

					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
					builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
					builder.withValues(values);
					ops.add(builder.build());

					// set record map for this object
					recMap.putNick(each.getString("uid"), "##ID##");
				}
			}
		}

		/* JOB: add URL(s) */
		if (contact.has("urls")) {
			// Website entries need value and uid, and type when there is no label, like phones.
			JSONArray contactWebsites = contact.getJSONArray("urls");

			for (int count2 = 0; count2 < contactWebsites.length(); count2++) {
				JSONObject each = contactWebsites.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				values.put(Website.URL, each.getString("value"));
				if (each.has("label")) {
					values.put(Website.LABEL, each.getString("label"));
					values.put(Website.TYPE, Website.TYPE_CUSTOM);
				} else {
					values.putNull(Website.LABEL);
					values.put(Website.TYPE, unityToAndroidURLType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putWebsite(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add name info */
		values.clear();

		// The name keys are top-level fields of the contact, not an array.
		if (contact.has("last"))
			values.put(StructuredName.FAMILY_NAME, contact.getString("last"));
		if (contact.has("first"))
			values.put(StructuredName.GIVEN_NAME, contact.getString("first"));
		if (contact.has("middle"))
			values.put(StructuredName.MIDDLE_NAME, contact.getString("middle"));
		if (contact.has("prefix")) {
			values.put(StructuredName.PREFIX, contact.getString("prefix"));
		}
		if (contact.has("suffix"))
			values.put(StructuredName.SUFFIX, contact.getString("suffix"));
		if (contact.has("lastpron"))
			values.put(StructuredName.PHONETIC_FAMILY_NAME, contact.getString("lastpron"));
		if (contact.has("firstpron"))
			values.put(StructuredName.PHONETIC_GIVEN_NAME, contact.getString("firstpron"));
		if (contact.has("middlepron"))
			values.put(StructuredName.PHONETIC_MIDDLE_NAME, contact.getString("middlepron"));

		// The size is checked before MIMETYPE is put, so it counts name columns only. A contact
		// with no name keys gets no StructuredName row at all.
		if (values.size() > 0) {
			// The name insert is queued after all mapped kinds and has no uid mapping, so its
			// result id is not used by the response.
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValues(values);
			ops.add(builder.build());
		}

		/* JOB: add photo if exists */
		if (contact.has("picture")) {
			// The picture is a Base64 string in the record and is stored as a blob in Photo.PHOTO.
			values.clear();
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			try {
				// Base64.decode throws IOException on bad input; it happens before applyBatch, so
				// a bad picture rejects the whole contact and nothing is inserted.
				values.put(Photo.PHOTO, Base64.decode(contact.getString("picture")));

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());
			} catch (IOException ex) {
				throw new UnityException("base64 photo decoding failed.", false);
			}
		}

		ContentProviderResult[] crr;
		try {
			// All operations go in one applyBatch call. Any exception from it is logged and
			// rethrown as UnityException with its message.
			crr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "add contact failed: " + e.getMessage());
			e.printStackTrace();
			throw new UnityException("add contact failed: " + e.getMessage(), false);
		}

		// The results come in operation order and inserts return a uri, so idList holds the new
		// row ids in the order the uids were mapped: raw contact first, then phones, emails, IMs,
		// addresses, organizations, notes, nicknames and urls. The name and photo inserts come
		// last and are not mapped. Example: one phone and one email give ids for raw contact,
		// phone, email, then name.
		String[] idList = new String[crr.length];
		count = 0;
		for (ContentProviderResult cpr : crr) {
			// Only results with a uri count; the index advances for those alone, so unused slots
			// at the end stay null.
			if (cpr.uri != null) {
				Long newId = ContentUris.parseId(cpr.uri);
				idList[count++] = newId.toString();
			}
		}

		// The reply has the shape {"result":{"record":{uid:id,...,"phones":{uid:id}}}}, built by
		// UnityContactIdMap.
		return recMap.generateIdMappedJsonResponse(idList);
	}
	
	

	@Override
	public String addGroup(JSONObject group) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "addGroup START: " + group.toString());

		// batch of ContentProviderOperation
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// generic value container
		ContentValues values = new ContentValues();

		// add base group record
		values.clear();

		// For contacts specific to this account then include account info.
		if (SyncAccount.sContactAccount != null) {
			// Groups are tied to the sync account the same way raw contacts are, or get null
			// account columns without one.
			values.put(Groups.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
			values.put(Groups.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		}
		else {
			values.putNull(Groups.ACCOUNT_TYPE);
			values.putNull(Groups.ACCOUNT_NAME);
		}

		// New groups are created visible.
		values.put(Groups.GROUP_VISIBLE, 1);

		// name
		if (group.has("name"))
			values.put(Groups.TITLE, group.getString("name"));
		// notes
		if (group.has("notes"))
			values.put(Groups.NOTES, group.getString("notes"));
		// members (added later)

		values.putNull(Groups.SYSTEM_ID);

		// The group row is applied on its own first, because each membership row needs the new
		// group id as a plain value rather than a back reference.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
		builder.withValues(values);
		ops.add(builder.build());

		// A failure here is rethrown before any membership row is queued, so no members are added
		// for a group that was not created.
		ContentProviderResult[] crr;
		try {
			crr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "add group failed: " + e.getMessage());
			e.printStackTrace();
			throw new UnityException("add group failed: " + e.getMessage(), false);
		}

		// The same list is reused for the membership batches.
		ops.clear();
		JSONObject result = new JSONObject();
		JSONObject idRes = new JSONObject();

		// grab group id for member list
		Long gid = ContentUris.parseId(crr[0].uri);
		// The reply carries only the new group id, as {"result":{"id":"42"}}. Members are added
		// afterwards and are not reported in it.
		idRes.put("id", gid.toString());
		result.put("result", idRes);

		// now add the group members if they exist
		if (group.has("members")) {
			// members holds raw-contact ids as strings. Each becomes a GroupMembership row
			// pointing at the new group.
			JSONArray members = group.getJSONArray("members");
			if (Config.D)
				Log.d(TAG, "adding group members: " + members.toString());

			// position == index in the members array
			for (int position = 0; position < members.length(); position++) {
				String member = members.getString(position);

				values.clear();
				values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				// The member string is stored as RAW_CONTACT_ID as given; it is not checked
				// against existing contacts here.
				values.put(GroupMembership.RAW_CONTACT_ID, member);
				values.put(GroupMembership.GROUP_ROW_ID, gid);

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValues(values);
				ops.add(builder.build());

				// insert every so often in 'bulk'
				int maxIndices = 300;
				// Queued rows are applied whenever position is a multiple of 300, then cleared.
				// Example: with 700 members batches go out after positions 0, 300 and 600, holding
				// 1, 300 and 300 rows, and the last 99 go in the final batch below.
				if (position % maxIndices == 0) {
					try {
						cr.applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (Exception e) {
						Log.e(TAG, "add group members failed: " + e.getMessage());
						e.printStackTrace();
						throw new UnityException("adding group members failed: " + e.getMessage(), false);
					}
					if (Config.D)
						Log.d(TAG, "inserted " + ops.size() + " group members.");
					// A failure in a later batch leaves the group row and the earlier member
					// batches in place, since they were applied already.
					ops.clear();
				}
			}
		}

		// Applies whatever is left after the loop; with no members key or an empty list nothing is
		// sent.
		if (!ops.isEmpty()) {
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				Log.e(TAG, "add group failed: " + e.getMessage());
				e.printStackTrace();
				throw new UnityException("adding group members failed: " + e.getMessage(), false);
			}
			if (Config.D)
				Log.d(TAG, "inserted " + ops.size() + " group members.");
		}

		// return the new group id
		return result.toString();
	}

	@Override
	public String modifyContact(String contactId, JSONObject contact) throws JSONException, UnityException, SQLiteConstraintException {
		
		// Rewrites an existing raw contact: for each kind it queues updates for items carrying an
		// id, inserts for items without one, and deletes for stored rows the record no longer
		// mentions, then applies everything in one batch.
		if (Config.V) Log.v(TAG, "modifyContact START: "+contact.toString());
		
		// Uids of updated items map to their existing ids, and uids of inserted items to the
		// "##ID##" placeholder.
		UnityContactIdMap recMap = new UnityContactIdMap();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder cpoBuilder;
		ContentValues values = new ContentValues();
		values.clear();
		
		// The raw-contact update holds aggregation suspended while the data rows change; the last
		// operation of the batch sets the mode back to default.
		values.put(ContactsContract.RawContacts.AGGREGATION_MODE,  ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
		// The account fields of the sync account are written on every modify, so a raw contact of
		// another account is moved to the sync account by this update.
		if(SyncAccount.sContactAccount != null) {
			values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
			values.put(ContactsContract.RawContacts.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		} else {
			values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
			values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		}
		
		// Raw-contact fields absent from the record are left unchanged, unlike the data kinds,
		// where an absent key removes the stored rows.
		if(contact.has("custom_ringtone")) {
			values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, contact.getString("custom_ringtone"));
		}
		if(contact.has("send_to_voicemail")) {
			values.put(ContactsContract.RawContacts.SEND_TO_VOICEMAIL, contact.getString("send_to_voicemail"));
		}
		if(contact.has("starred")) {
			values.put(ContactsContract.RawContacts.STARRED, contact.getString("starred"));
		}
		if(contact.has("times_contacted")) {
			values.put(ContactsContract.RawContacts.TIMES_CONTACTED, contact.getString("times_contacted"));
		}
		if(contact.has("last_time_contacted")) {
			values.put(ContactsContract.RawContacts.LAST_TIME_CONTACTED, contact.getString("last_time_contacted"));
		}
		
		//RAW CONTACTS
		final Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(contactId));
		// contactId must parse as a long; Long.parseLong throws NumberFormatException otherwise,
		// which escapes as an unchecked exception.
		cpoBuilder = ContentProviderOperation.newUpdate(contactUri
				.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				.build());
		cpoBuilder.withValues(values);
		ops.add(cpoBuilder.build());
		// The record uid maps to the existing contactId, so the response reports the same id
		// rather than an inserted one.
		if (contact.has("uid"))
			recMap.putRecord(contact.getString("uid"), contactId);
		
		//PHONE
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{Phone.CONTENT_ITEM_TYPE},
				null);
		// dataIds starts as every phone row currently stored for the contact. Each incoming phone
		// with an id is removed from it, and whatever is left afterwards is deleted. Example:
		// stored rows 5, 6 and 7 with incoming phones carrying ids 5 and 7 plus one without an id
		// give updates to 5 and 7, one insert, and a delete of 6.
		HashSet<Long> dataIds = new HashSet<Long>();
		dataIds.clear();
		// A null cursor aborts the whole modification before any operation is applied.
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Phone record query failure.", false);
		cursor.close();
		// When the record has no phones key, nothing is removed from dataIds and every stored
		// phone is deleted; an absent key means no phones, not unchanged phones.
		if(contact.has("phones")) {
			JSONArray phoneNumbers = contact.getJSONArray("phones");
			for (int i=0;i<phoneNumbers.length();i++) {
				JSONObject phoneNumber = phoneNumbers.getJSONObject(i);
				Long isNew = null;
				if (phoneNumber.has("id")) {
					// The incoming id must parse as a long. It is the Data._ID that getContact put
					// into the item.
					isNew = new Long(phoneNumber.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, phoneNumber.getString("value"));
				if(phoneNumber.has("label")) {
					values.put(Phone.LABEL, phoneNumber.getString("label"));
					values.put(Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
				} else {
					values.putNull(Phone.LABEL);
					values.put(Phone.TYPE, unityToAndroidPhoneType(phoneNumber.getString("type")));
				}
				// Items with an id become updates of that row; the id is also the value reported
				// for the item's uid.
				if (phoneNumber.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					// The update is limited to rows of this raw contact, so an id belonging to
					// another contact updates nothing instead of changing that contact's data.
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putPhone(phoneNumber.getString("uid"), phoneNumber.getString("id"));
				} else {
					// New rows are inserted through the raw contact's data directory uri, which
					// supplies RAW_CONTACT_ID without a back reference.
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					// Updates and deletes return no uri, so only inserts fill the id list later,
					// in the same order as these placeholder mappings.
					recMap.putPhone(phoneNumber.getString("uid"), "##ID##");
				}
			}
		}
		// Rows left in dataIds were not mentioned by the record and are queued for deletion after
		// the phone updates and inserts.
		Iterator<Long> itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
	
	
		//EMAIL
		
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{Email.CONTENT_ITEM_TYPE},
				null);
		// Same reconciliation as for phones, with the stored set refilled for the email mimetype;
		// the set is cleared so phone ids cannot leak into it.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Email record query failure.", false);
		cursor.close();		
		// Without an emails key every stored email row of the contact is deleted.
		if(contact.has("emails")) {
			JSONArray emailAddrs = contact.getJSONArray("emails");
			for (int i=0;i<emailAddrs.length();i++) {
				JSONObject emailAddr = emailAddrs.getJSONObject(i);
				Long isNew = null;
				// The id sent back must be one that getContact reported for an email, or the
				// update finds no matching row of this contact.
				if (emailAddr.has("id")) {
					isNew = new Long(emailAddr.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				values.put(Email.DATA, emailAddr.getString("value"));
				if(emailAddr.has("label")) {
					values.put(Email.LABEL, emailAddr.getString("label"));
					values.put(Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
				} else {
					values.putNull(Email.LABEL);
					values.put(Email.TYPE, unityToAndroidEmailType(emailAddr.getString("type")));
				}
				if (emailAddr.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putEmail(emailAddr.getString("uid"), emailAddr.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					recMap.putEmail(emailAddr.getString("uid"), "##ID##");
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
	
	
		//IMS
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{Im.CONTENT_ITEM_TYPE},
				null);
		// IM rows are reconciled the same way, keyed by their stored row ids.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("IM record query failure.", false);
		cursor.close();		
		if(contact.has("IMs")) {
			JSONArray imAddrs = contact.getJSONArray("IMs");
			for (int i=0;i<imAddrs.length();i++) {
				JSONObject imAddr = imAddrs.getJSONObject(i);
				Long isNew = null;
				if (imAddr.has("id")) {
					isNew = new Long(imAddr.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				values.put(Im.DATA, imAddr.getString("user"));
				// Protocol and custom protocol are derived as in addContact; a known service
				// clears any custom protocol name left from earlier.
				int serviceType = unityToAndroidIMServiceType(imAddr.getString("service"));
				values.put(Im.PROTOCOL, serviceType);
				// Only the custom code keeps the service string in CUSTOM_PROTOCOL.
				if (serviceType == Im.PROTOCOL_CUSTOM) {
					values.put(Im.CUSTOM_PROTOCOL, imAddr.getString("service"));
				} else {
					values.putNull(Im.CUSTOM_PROTOCOL);
				}
				if(imAddr.has("label")) {
					values.put(Im.LABEL, imAddr.getString("label"));
					values.put(Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
				} else {
					values.putNull(Im.LABEL);
					values.put(Im.TYPE, unityToAndroidIMType(imAddr.getString("type")));
				}
				if (imAddr.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putIm(imAddr.getString("uid"), imAddr.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					recMap.putIm(imAddr.getString("uid"), "##ID##");
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
		
		
		//ADDRESSES
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{StructuredPostal.CONTENT_ITEM_TYPE},
				null);
		// Address rows are reconciled the same way.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Address record query failure.", false);
		cursor.close();
		if(contact.has("addresses")) {
			JSONArray addrs = contact.getJSONArray("addresses");
			for (int i=0;i<addrs.length();i++) {
				JSONObject addr = addrs.getJSONObject(i);
				Long isNew = null;
				if (addr.has("id")) {
					isNew = new Long(addr.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				// Unlike addContact, every missing part is written as null, so an update clears
				// parts the record no longer carries instead of keeping old values.
				if (addr.has("street")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.getString("street"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
				}
				if (addr.has("pobox")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, addr.getString("pobox"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
				}
				if (addr.has("neighborhood")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, addr.getString("neighborhood"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
				}
				if (addr.has("city")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.getString("city"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
				}
				if (addr.has("state")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.getString("state"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
				}
				if (addr.has("zip")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.getString("zip"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
				}
				if (addr.has("country")) {
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.getString("country"));
				} else {
					values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
				}
				// Label and type follow the same rule as phones.
				if(addr.has("label")) {
					values.put(StructuredPostal.LABEL, addr.getString("label"));
					values.put(StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
				} else {
					values.putNull(StructuredPostal.LABEL);
					values.put(StructuredPostal.TYPE, unityToAndroidAddressType(addr.getString("type")));
				}
				if (addr.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putAddr(addr.getString("uid"), addr.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					recMap.putAddr(addr.getString("uid"), "##ID##");
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
		
		
		//ORGANIZATIONS
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
				null);
		
		// Organization rows are reconciled, but only one incoming organization is kept.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Organizations record query failure.", false);
		cursor.close();
		if(contact.has("organizations")) {
			//Only the first organization is kept; any others are ignored and their stored rows deleted.
			JSONArray orgs = contact.getJSONArray("organizations");
			// With three organizations in the record only index 0 is used. Its row is updated or
			// inserted, and every other stored organization row falls through to the delete loop
			// below.
			for (int i=0;i<1 && i<orgs.length();i++) {
				JSONObject org = orgs.getJSONObject(i);
				Long isNew = null;
				if (org.has("id")) {
					isNew = new Long(org.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				if (org.has("company")) {
					values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, org.getString("company"));
				}
				if (org.has("jobtitle")) {
					values.put(ContactsContract.CommonDataKinds.Organization.TITLE, org.getString("jobtitle"));
				}
				if (org.has("department")) {
					values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, org.getString("department"));
				}
				if (org.has("office")) {
					values.put(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, org.getString("office"));
				}
				if(org.has("label")) {
					values.put(ContactsContract.CommonDataKinds.Organization.LABEL, org.getString("label"));
					values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM);
				} else {
					values.putNull(ContactsContract.CommonDataKinds.Organization.LABEL);
					values.put(ContactsContract.CommonDataKinds.Organization.TYPE, unityToAndroidOrganizationType(org.getString("type")));
				}
				if (org.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putOrg(org.getString("uid"), org.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					recMap.putOrg(org.getString("uid"), "##ID##");
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
		
		
		//NOTES
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
				null);
		// Note rows are reconciled the same way as phones.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Note record query failure.", false);
		cursor.close();		
		// Without a notes key every stored note of the contact is deleted.
		if(contact.has("notes")) {
			JSONArray notes = contact.getJSONArray("notes");
			for (int i=0;i<notes.length();i++) {
				JSONObject note = notes.getJSONObject(i);
				Long isNew = null;
				if (note.has("id")) {
					isNew = new Long(note.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Note.NOTE, note.getString("value"));
				if (note.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putNote(note.getString("uid"), note.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					recMap.putNote(note.getString("uid"), "##ID##");
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
		
		
		//NICKNAMES
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
				null);
		// Nickname rows are reconciled the same way.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Nicknames record query failure.", false);
		cursor.close();		
		if(contact.has("nicks")) {
			JSONArray nicks = contact.getJSONArray("nicks");
			if(Config.D) Log.d(TAG, "updating nickname entries: "+nicks.toString());
			for (int i=0;i<nicks.length();i++) {
				JSONObject nick = nicks.getJSONObject(i);
				// Nicknames without a value are skipped; if such an entry carries an id, that row
				// is not removed from dataIds and is deleted.
				if (nick.has("value")) {
					Long isNew = null;
					if (nick.has("id")) {
						isNew = new Long(nick.getString("id"));
						dataIds.remove(isNew);
					}
					values.clear();
					values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
					values.put(ContactsContract.CommonDataKinds.Nickname.NAME, nick.getString("value"));
					if (nick.has("label")) {
						values.put(ContactsContract.CommonDataKinds.Nickname.LABEL, nick.getString("label"));
						values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM);
					} else {
						values.putNull(ContactsContract.CommonDataKinds.Nickname.LABEL);
						values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, unityToAndroidNicknameType(nick.getString("type")));
					}
					if (nick.has("id")) {
						cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
								.buildUpon()
								.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
								.build());
						cpoBuilder.withValues(values);
						cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
						ops.add(cpoBuilder.build());
						recMap.putNick(nick.getString("uid"), nick.getString("id"));
					} else {
						cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
								.buildUpon()
								.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
								.build());
						cpoBuilder.withValues(values);
						ops.add(cpoBuilder.build());
						recMap.putNick(nick.getString("uid"), "##ID##");
					}
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
		
		
		//URLS
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},				
				null);
		// Website rows are reconciled the same way.
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {					
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("URLs record query failure.", false);
		cursor.close();		
		if(contact.has("urls")) {
			JSONArray urls = contact.getJSONArray("urls");
			if(Config.D) Log.d(TAG, "updating website entries: "+urls.toString());
			for (int i=0;i<urls.length();i++) {
				JSONObject url = urls.getJSONObject(i);
				Long isNew = null;
				if (url.has("id")) {
					isNew = new Long(url.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Website.URL, url.getString("value"));
				if (url.has("label")) {
					values.put(ContactsContract.CommonDataKinds.Website.LABEL, url.getString("label"));
					values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM);
				} else {
					values.putNull(ContactsContract.CommonDataKinds.Website.LABEL);
					values.put(ContactsContract.CommonDataKinds.Website.TYPE, unityToAndroidURLType(url.getString("type")));
				}
				if (url.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putWebsite(url.getString("uid"), url.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					recMap.putWebsite(url.getString("uid"), "##ID##");
				}
			}
		}
		itemNotInList = dataIds.iterator();
		while (itemNotInList.hasNext()) {
			Long delRecordId = itemNotInList.next();
			ops.add(ContentProviderOperation.newDelete(ContentUris
					.withAppendedId(
							ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), delRecordId
							)).build());
		}
		
		
		//STRUCTURED NAME
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID}, 
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
				null);
		
		// The structured name is not reconciled against an id list. Only the first stored row is
		// updated (deleted when the contact has no name parts), and an insert is queued when none
		// exists.
		if (cursor!=null) {
			// The name values are built once and used either for the update or the insert below.
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			// RAW_CONTACT_ID is included because the insert below goes to the plain Data uri,
			// which names no contact in its path.
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			if (contact.has("last")) values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getString("last"));
			if (contact.has("first")) values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getString("first"));
			if (contact.has("middle")) values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getString("middle"));
			if (contact.has("prefix")) values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.getString("prefix"));
			if (contact.has("suffix")) values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.getString("suffix"));
			if (contact.has("lastpron")) values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.getString("lastpron"));
			if (contact.has("firstpron")) values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.getString("firstpron"));
			if (contact.has("middlepron")) values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contact.getString("middlepron"));
			// Only the first stored name row is looked at. Example: a record with only "first"
			// gives three values and updates that row, while a record with no name keys gives two
			// values and deletes it.
			if (cursor.moveToFirst()) {
				Long structNameId = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID)));
				if (values.size()>2) { // more than MIMETYPE and RAW_CONTACT_ID
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, structNameId)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
				} else {
					ops.add(ContentProviderOperation.newDelete(ContentUris
							.withAppendedId(
									ContactsContract.Data.CONTENT_URI, structNameId
									)
									.buildUpon()
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
									.build())
									.build());
				}
			} else {
				// With no stored name row, an insert is queued only when some name part is
				// present.
				if (values.size()>2) {
					cpoBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
				}
			}
		} else
			throw new UnityException("Structured name lookup failure.", false);
		cursor.close();
		
		
		
		//PHOTO
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
				null);
		// isNew ends up holding the id of the last photo row found, or 0 when the contact has
		// none; 0 serves as no row because the tests below check isNew > 0.
		Long isNew = 0L;
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					// When several photo rows exist only the last one read is updated or deleted;
					// the others are left alone.
					isNew = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID)));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Photo record query failure.", false);
		cursor.close();
		// A present picture replaces the stored photo; decoding happens before any operation is
		// applied, so bad Base64 aborts the whole modification.
		if(contact.has("picture")) {
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			try {
				values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, Base64.decode(contact.getString("picture")));
			} catch (IOException e) {
				throw new UnityException("base64 photo decoding failed.", false);
			}
			// An existing photo row is updated in place, otherwise a new row is inserted through
			// the contact's data directory.
			if (isNew>0) {
				cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
						.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build());
				cpoBuilder.withValues(values);
				ops.add(cpoBuilder.build());
			} else {
				cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
						.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build());
				cpoBuilder.withValues(values);
				ops.add(cpoBuilder.build());
			}
			// Resetting isNew after writing the picture keeps the delete below from removing the
			// row just written.
			isNew = 0L;
		}
		// Reached with a positive isNew only when the record has no picture, so an absent picture
		// key deletes the stored photo.
		if (isNew > 0) {
			ops.add(ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), isNew
							))
							.build());
		}
		
		
		
		// aggregation goes back to normal once the data rows are rewritten
		ops.add(ContentProviderOperation.newUpdate(contactUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build())
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT).build());

		//apply update
		ContentProviderResult[] cpr;
		// All updates, inserts and deletes of every kind go in one applyBatch call; any exception
		// is rethrown as UnityException.
		try {
			cpr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "modify contact failed: " + e.getMessage());
			e.printStackTrace();
			throw new UnityException("modify contact failed: "+e.getMessage(), false);
		}
		
		// Only insert results carry a uri, so this list holds just the new row ids, in the order
		// the placeholders were mapped.
		String insertedRecordIds[] = new String[cpr.length];
		int i=0;
		for(ContentProviderResult r : cpr) {
			//content URI should have record id - get it and add to list
			if(r.uri != null) {
				// parseId takes the trailing number of the returned uri, the new row id.
				Long id = ContentUris.parseId(r.uri);
				insertedRecordIds[i++] = id.toString();
			}
		}
		// Updated items report their own ids and inserted ones take ids from this list.
		return recMap.generateIdMappedJsonResponse(insertedRecordIds);
	}

	@Override
	public String modifyGroup(String userGroupID, JSONObject g) throws JSONException, UnityException, SQLiteConstraintException {
		// Updates a group's title and notes and then replaces all of its membership rows with the
		// members in the request.
		if (Config.V) Log.v(TAG, "modifyGroup START: " + g.toString());
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	ContentProviderOperation.Builder build;
    	ContentValues values = new ContentValues();
    	
    	// First update the base group values
    	
		values.clear();
		// As with contacts, the account fields of the sync account are written, which moves a
		// group of another account into it.
		if (SyncAccount.sContactAccount!= null) {
        	values.put(ContactsContract.Groups.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
        	values.put(ContactsContract.Groups.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		  } else {
        	values.putNull(ContactsContract.Groups.ACCOUNT_TYPE);
        	values.putNull(ContactsContract.Groups.ACCOUNT_NAME);
		   }
		
        
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        // A missing name or notes key clears the stored title or notes rather than keeping them.
        if (g.has("name"))
    		values.put(ContactsContract.Groups.TITLE, g.getString("name"));
        else
        	values.putNull(ContactsContract.Groups.TITLE);
        
        if (g.has("notes"))
        	values.put(ContactsContract.Groups.NOTES, g.getString("notes"));
        else
        	values.putNull(ContactsContract.Groups.NOTES);

	     // Directly update the record
	     Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Long.parseLong(userGroupID));
	     // userGroupID must parse as a long; otherwise NumberFormatException escapes before
	     // anything is changed.
	     build = ContentProviderOperation.newUpdate(uri.buildUpon()
	                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
	                    .build());
	     build.withValues(values);
	     operations.add(build.build());


	     // Now drop all the group membership records . . . since will recreate them from the request.

		cursor = cr.query(
				Data.CONTENT_URI,
				new String[] { Data._ID },
				Data.DATA1 + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { userGroupID, GroupMembership.CONTENT_ITEM_TYPE }, 
				null);
		
		// The membership rows are found by DATA1 equal to the group id, which is the column
		// GroupMembership.GROUP_ROW_ID names.
		HashSet<Long> idSet = new HashSet<Long>();

		long id;
		// A null cursor aborts before any operation has been applied, including the group update
		// queued above.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String _id = cursor.getString(cursor.getColumnIndex(Data._ID));
					id = Long.parseLong(_id);
					idSet.add(id);
							
				} while (cursor.moveToNext());
			}			
			cursor.close();
		} else {
			throw new UnityException("Group membership record query failure.", false);
		}
		
		Iterator<Long> it = idSet.iterator();	    	
    	Long delRecordID;
		while(it.hasNext()) {
			// Each stored membership row of the group is processed once, by its Data._ID.
			delRecordID = it.next();

			// delete the record as the sync adapter
		    cr.delete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, delRecordID).
		    		  buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build(), null, null);
			
			// Now set up a delete operation and add to our batch list
			Uri eUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, delRecordID);
			// The same row is also queued as a batch delete with the sync-adapter flag.
			build = ContentProviderOperation.newDelete(eUri.buildUpon()
			               .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
			               .build());

			operations.add(build.build());
         		
            // Queued operations are applied whenever the list reaches a multiple of 300 and then
            // cleared. The first batch also holds the group update queued above, so it carries
            // that update and 299 membership deletes.
            if((operations.size() % 300) == 0){
                try {
                    cr.applyBatch(ContactsContract.AUTHORITY, operations);
                } catch (Exception e) {
                	Log.e(TAG, "modify group failed: " + e.getMessage());
                	e.printStackTrace();
    			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
                }
                operations.clear();
            }
		}

	    // if there are any left to apply, do them now
	    if(operations.size() > 0){
	        // Applies the leftover group update and deletes, so from here on the group has no
	        // members until the inserts below.
	        try {
	            cr.applyBatch(ContactsContract.AUTHORITY, operations);
	        } catch (Exception e) {
	        	Log.e(TAG, "modify group failed: " + e.getMessage());
	        	e.printStackTrace();
			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
	        }
	        operations.clear();
	    }

	    // The request's member list is inserted from scratch, each raw-contact id as a new
	    // membership row. Without a members key the group is left with no members.
	    if (g.has("members")) {
			// These are the group record's member list
			JSONArray ary = g.getJSONArray("members");
            if (Config.D) Log.d(TAG, "adding group members: " + ary.toString());

	    	// Add each member individually
	    	for (int i=0; i<ary.length(); i++) {
	    		values.clear();
	    		values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE); 
	    		// The member string is stored as RAW_CONTACT_ID exactly as given.
	    		values.put(ContactsContract.Data.RAW_CONTACT_ID, ary.getString(i)); 
	   		    // DATA1 receives the group id, matching the column the deletion query above
	   		    // searched.
	   		    values.put(ContactsContract.Data.DATA1, userGroupID);

			     // Now set up the insert operation
			    build = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon()
				                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				                .build());
				build.withValues(values);
					
				operations.add(build.build());
		         		
	            // Same 300-operation batching as the deletes; a failure here leaves the group with
	            // the members inserted so far.
	            if((operations.size() % 300) == 0){
	                try {
	                    cr.applyBatch(ContactsContract.AUTHORITY, operations);
	                } catch (Exception e) {
	                	Log.e(TAG, "modify group failed: " + e.getMessage());
	                	e.printStackTrace();
	    			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
	                }
	                operations.clear();
	            }
	    	}
	    }
			
	    // if there are any left to apply, do them now
	    if(operations.size() > 0){
	        // Applies the last partial batch of inserts.
	        try {
	            cr.applyBatch(ContactsContract.AUTHORITY, operations);
	        } catch (Exception e) {
	        	Log.e(TAG, "modify group failed: " + e.getMessage());
	        	e.printStackTrace();
			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
	        }
	    }
			
		// The reply carries no ids; the group keeps userGroupID.
		return "{ \"result\": \"\"}";
	}

	@Override
	public String getContact(String contactID) throws JSONException, UnityException, SQLiteConstraintException {
		// Builds {"result":{"record":{...,"of":"contact"}}} from the raw contact and one data
		// query per kind; each array item carries its Data._ID as "id" for later modifyContact
		// calls.
		if (Config.V) Log.v(TAG, "getContact id: " + contactID);
		JSONObject c2 = new JSONObject();
		c2.put("id", contactID);

		// contactID is quoted with sqlEscapeString, so 12 becomes '12' in the selection before the
		// account test is appended.
		cursor = cr.query(
				RawContacts.CONTENT_URI,
				RAW_CONTACTS_PROJECTION, 
				limitToOurAccount(RawContacts._ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contactID))), 
				null, 
				null);

		if (cursor == null) {
			throw new UnityException("Phone record query failure.", false);
		}

		// A missing raw contact is not an error: the record then holds only id, the data rows
		// found for that id, and "of".
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(RawContacts.CUSTOM_RINGTONE);
			if(index >= 0) {
				c2.put("custom_ringtone", cursor.getString(index));
			}
			index = cursor.getColumnIndex(RawContacts.SEND_TO_VOICEMAIL);
			if(index >= 0) {
				c2.put("send_to_voicemail", cursor.getString(index));
			}
			index = cursor.getColumnIndex(RawContacts.LAST_TIME_CONTACTED);
			if(index >= 0) {
				c2.put("last_time_contacted", cursor.getString(index));
			}
			index = cursor.getColumnIndex(RawContacts.STARRED);
			if(index >= 0) {
				c2.put("starred", cursor.getString(index));
			}
			index = cursor.getColumnIndex(RawContacts.TIMES_CONTACTED);
			if(index >= 0) {
				c2.put("times_contacted", cursor.getString(index));
			}
		}
		cursor.close();

		// The data queries filter by raw contact id and mimetype only, with the id passed as a
		// selection argument.
		cursor = cr.query(
                Data.CONTENT_URI,
                STRUCTURED_NAME_PROJECTION,
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactID,  StructuredName.CONTENT_ITEM_TYPE},
                null
                );
		
		if (cursor == null) {
			throw new UnityException("Phone record query failure.", false);
		}
		// Only the first name row is read.
		if (cursor.moveToFirst()) {
			int index;

			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
			if(index >= 0) {
				c2.put("last", cursor.getString(index));
			}
			
			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			if(index >= 0) {
				c2.put("first", cursor.getString(index));
			}
			
			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
			if(index >= 0) {
				c2.put("middle", cursor.getString(index));
			}
				
			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
			if(index >= 0) {
				c2.put("prefix", cursor.getString(index));
			}

			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
			if(index >= 0) {
				c2.put("suffix", cursor.getString(index));
			}

			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
			if(index >= 0) {
				c2.put("lastpron", cursor.getString(index));
			}
				
			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
			if(index >= 0) {
				c2.put("firstpron", cursor.getString(index));
			}

			index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
			if(index >= 0) {
				c2.put("middlepron", cursor.getString(index));
			}
					
		}
		cursor.close();
			
		// Phones are read with their type, label and row id.
		cursor = cr.query(
                Data.CONTENT_URI,
                PHONES_PROJECTION,
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactID,  Phone.CONTENT_ITEM_TYPE},
                null);
			
		if (cursor == null) {
			throw new UnityException("Phone record query failure.", false);
		}			
		// A kind with no rows adds no key at all. Since modifyContact treats an absent key as
		// empty, sending the record back unchanged keeps the same set of rows.
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			int t;

			do {
				o = new JSONObject();
				// The type code is read as an int and converted to the protocol's name.
				t = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));

				o.put("value", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
				o.put("type", androidToUnityPhoneType(t));
				// Type 0 is TYPE_CUSTOM; only then is a non-null label added, and
				// androidToUnityPhoneType(0) gives "other". Example: TYPE 0 with label "Boat"
				// becomes {"type":"other","label":"Boat"}, which modifyContact writes back as
				// TYPE_CUSTOM with that label.
				if (t == 0) {
					String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					if (label != null)
						o.put("label", label);					
				}
				// The row id is sent as a string; modifyContact parses it back to a long.
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
					
				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing phone..." + o.toString());
			} while (cursor.moveToNext());
			// The array is added only after at least one row was read.
			c2.put("phones", ary);
		}						
		cursor.close();
			
		// Emails are read the same way, with email type names.
		cursor = cr.query(
				Data.CONTENT_URI,
				EMAIL_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Email.CONTENT_ITEM_TYPE},
				null);
			
		if (cursor == null) {
			throw new UnityException("Email record query failure.", false);
		}			
					
		// Each email item has value, type, optional label and id.
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			int t;
				
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(Email.TYPE));

				o.put("value", cursor.getString(cursor.getColumnIndex(Email.DATA)));
				o.put("type", androidToUnityEmailType(t));
				if (t == 0) {  // There is a custom label
					String label = cursor.getString(cursor.getColumnIndex(Email.LABEL));
					if (label != null)
						o.put("label", label);						
				}
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
				
				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing email address..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("emails", ary);
		}
		cursor.close();

		// IMs
		cursor = cr.query(
				Data.CONTENT_URI, 
				IM_PROJECTION, 
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactID,  Im.CONTENT_ITEM_TYPE},
				null);

		if (cursor == null) {
			throw new UnityException("Im record query failure.", false);
		}			

		// IMs use "user" for the account name, matching the key addContact reads.
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			int t;
			int scp;
			String ucp;
				
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(Im.TYPE));

				o.put("user", cursor.getString(cursor.getColumnIndex(Im.DATA)));
				o.put("type", androidToUnityIMType(t));
				if (t == 0) {  // There is a custom label
					String label = cursor.getString(cursor.getColumnIndex(Im.LABEL));
					if (label != null)
						o.put("label", label);						
				}
					
				// Protocol and custom protocol are read together; for protocol -1 the custom name
				// becomes the service.
				scp = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
				ucp = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));

				// An unknown protocol code gives an empty service string.
				o.put("service", androidToUnityIMServiceType(scp, ucp));
						
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing im address..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("IMs", ary);
		}
		cursor.close();

        // Structured Postal
		cursor = cr.query(
				Data.CONTENT_URI, 
				STRUCTURED_POSTAL_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  StructuredPostal.CONTENT_ITEM_TYPE}, 
                null);
		if (cursor == null) {
			throw new UnityException("postal address record query failure.", false);
		}

		// Addresses include the formatted address under "address" as well as the parts.
		if (cursor.moveToFirst()) {
			int t;
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
				// Every part is put even when null; JSONObject.put with a null value removes the
				// key, so null parts simply do not appear in the item.
				o.put("address", cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)));
				o.put("street", cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET)));
				o.put("pobox", cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX)));
				o.put("neighborhood", cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD)));
				o.put("city", cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY)));
				o.put("state", cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION)));
				o.put("zip", cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE)));
				o.put("country", cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY)));
				o.put("type", androidToUnityAddressType(t));
				// The custom label is read only for type 0, as for phones.
				if (t == 0) {
					String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
					if (label != null)
						o.put("label", label);						
				}
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));		
				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing postal address..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("addresses", ary);
		}

		cursor.close();

        // organization
		cursor = cr.query(
				Data.CONTENT_URI, 
				ORGANIZATION_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Organization.CONTENT_ITEM_TYPE}, 
                null);
		if (cursor == null) {
			throw new UnityException("organizations record query failure.", false);
		}

		// Organizations are read with the same null handling as addresses.
		if (cursor.moveToFirst()) {
			int t;
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
				// The keys match those addContact and modifyContact read: company, jobtitle,
				// department and office.
				o.put("company", cursor.getString(cursor.getColumnIndex(Organization.COMPANY)));
				o.put("jobtitle", cursor.getString(cursor.getColumnIndex(Organization.TITLE)));
				o.put("department", cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT)));
				o.put("office", cursor.getString(cursor.getColumnIndex(Organization.OFFICE_LOCATION)));
				o.put("type", androidToUnityOrganizationType(t));
				if (t == 0) {
					String label = cursor.getString(cursor.getColumnIndex(Organization.LABEL));
					if (label != null)
						o.put("label", label);						
				}
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));		

				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing organization record..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("organizations", ary);
		}

		cursor.close();

        // notes
		cursor = cr.query(
				Data.CONTENT_URI, 
				NOTE_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Note.CONTENT_ITEM_TYPE}, 
                null);
		if (cursor == null) {
			throw new UnityException("notes record query failure.", false);
		}

		// Notes have only value and id.
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			
			do {
				o = new JSONObject();
				// A note whose text is null gets no value key.
				o.put("value", cursor.getString(cursor.getColumnIndex(Note.NOTE)));
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));		

				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing note record..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("notes", ary);
		}

		cursor.close();

		// nicknames
		cursor = cr.query(
				Data.CONTENT_URI,
				NICKNAME_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Nickname.CONTENT_ITEM_TYPE},
				null);
			
		if (cursor == null) {
			throw new UnityException("Nickname record query failure.", false);
		}			

		// Nicknames use the nickname type names; a custom label is read only for type 0.
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			int t;
				
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(Nickname.TYPE));

				o.put("value", cursor.getString(cursor.getColumnIndex(Nickname.NAME)));
				o.put("type", androidToUnityNicknameType(t));
				if (t == 0) {  // There is a custom label
					String label = cursor.getString(cursor.getColumnIndex(Nickname.LABEL));
					if (label != null)
						o.put("label", label);						
				}
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing nickname..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("nicks", ary);
		}
		cursor.close();

		// websites
		cursor = cr.query(
				Data.CONTENT_URI,
				WEBSITE_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Website.CONTENT_ITEM_TYPE},
				null);
			
		if (cursor == null) {
			throw new UnityException("Nickname record query failure.", false);
		}			

		// Websites follow the same pattern with URL type names.
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			int t;
				
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(Website.TYPE));

				o.put("value", cursor.getString(cursor.getColumnIndex(Website.URL)));
				o.put("type", androidToUnityURLType(t));
				if (t == 0) {  // There is a custom label
					String label = cursor.getString(cursor.getColumnIndex(Website.LABEL));
					if (label != null)
						o.put("label", label);						
				}
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
				ary.put(o);
				if (Config.V) Log.v(TAG, "getContact processing url..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("urls", ary);
		}
		cursor.close();

		// photo
		cursor = cr.query(
				Data.CONTENT_URI,
				PHOTO_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Photo.CONTENT_ITEM_TYPE},
				null);
			
		if (cursor == null) {
			throw new UnityException("Nickname record query failure.", false);
		}			

		// Only the first photo row is read.
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(Photo.PHOTO);
			
			// The blob is sent Base64 encoded, the form addContact and modifyContact decode.
			byte[] picture = cursor.getBlob(index);
			if (picture != null)
				c2.put("picture", Base64.encodeBytes(picture));
		}
		cursor.close();

		JSONObject reply = new JSONObject();
		JSONObject result = new JSONObject();
		// "of" tells the receiver the record is a contact.
		c2.put("of", "contact");
		result.put("record", c2);
		// The record is nested two levels deep, under result and record.
		reply.put("result", result);
		return reply.toString();
	}

	@Override
	public String getGroup(String groupId) throws JSONException, UnityException, SQLiteConstraintException
	{
		// Builds {"result":{"record":{"id","name","notes","members","of":"group"}}} for one group
		// of the account.
		if (Config.V) Log.v(TAG, "getGroup id: " + groupId);
		JSONObject group = new JSONObject();
		group.put("id", groupId);
		// Query the group title
		try
		{
			// The id is trimmed and parsed first, so a non-numeric id fails as UnityException
			// before any query; the parsed number is what goes into the selection.
			long gId = Long.parseLong(groupId.trim());
			cursor = cr.query(Groups.CONTENT_URI,
					GROUPS_PROJECTION,
					limitToOurAccount(BaseColumns._ID + "=" + gId),
					null,
					null);
		} catch (NumberFormatException e)
		{
			// Number and SQLite failures are reported with the same message.
			throw new UnityException("Invalid record identifier", false);
		} catch (SQLiteException e)
		{
			throw new UnityException("Invalid record identifier", false);
		}
		// A null cursor is reported as a missing group.
		if (cursor == null)
		{
			throw new UnityException("Group not found.", false);
		}
		// A group not found in the account is not an error: name and notes are left out and only
		// the membership query below runs.
		if (cursor.moveToFirst())
		{
			group.put("name", cursor.getString(cursor.getColumnIndex(Groups.TITLE)));
			group.put("notes", cursor.getString(cursor.getColumnIndex(Groups.NOTES)));
		}
		cursor.close();

		// Query group members
		cursor = cr.query(Data.CONTENT_URI, GROUP_MEMBERS_PROJECTION, GroupMembership.GROUP_ROW_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] {groupId.trim(), GroupMembership.CONTENT_ITEM_TYPE},
				null);
		if (cursor == null)
		{
			throw new UnityException("Group membership query failure.", false);
		}
		// members is present even when empty, unlike the arrays in getContact.
		JSONArray members = new JSONArray();
		if (cursor.moveToFirst())
		{
			do
			{
				// Each entry is a raw contact id as a string.
				String personId = cursor.getString(cursor.getColumnIndex(GroupMembership.RAW_CONTACT_ID));
				members.put(personId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The membership query is not scoped to the account; it filters by group row id and
		// mimetype.
		group.put("members", members);
		JSONObject result = new JSONObject();
		JSONObject record = new JSONObject();
		// "of" marks the record as a group.
		group.put("of", "group");
		record.put("record", group);
		result.put("result", record);
		return result.toString();
	}
	
	@Override
	public String deleteContact(String contactId) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v(TAG, "deleteContact id: " + contactId);
		// cId defaults to 0 only until the parse below replaces it or throws.
		Long cId = Long.valueOf(0);
		try
		{
			// A non-numeric id is rejected as UnityException before any delete.
			cId = Long.parseLong(contactId);
		}
		catch (NumberFormatException e)
		{
			throw new UnityException("Invalid contact id", false);
		}
		Uri personUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cId);
		int rows_deleted = 0;
		// Deleting with the sync-adapter flag removes the raw contact outright, so it will not
		// show up in getDeletedContactIds. rows_deleted is only logged, and the reply is the same
		// whether or not a row was removed.
		rows_deleted = cr.delete(personUri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				.build(), null, null);
		if (Config.V) Log.v(TAG, "deleteContact removed " + rows_deleted + " contacts.");
		return "{ \"result\": \"\"}";
	}

	@Override
	public String deleteGroup(String groupId) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v(TAG, "deleteGroup id: " + groupId);

		Uri groupUri = null;
		try
		{
			// A non-numeric group id is rejected before any delete.
			groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, Long.parseLong(groupId));
		}
		catch (NumberFormatException e)
		{
			throw new UnityException("Can't delete group, group id not a number", false);
		}
		int rows_deleted = 0;
		// The group row is removed outright for the same reason as contacts; the reply does not
		// say whether a row existed.
		rows_deleted = cr.delete(groupUri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				.build(), null, null);
		if (Config.V) Log.v(TAG, "deleteGroup removed " + rows_deleted + " group(s).");
		return "{ \"result\": \"\"}";
	}
	
	@Override // ContactsModel
	public void cleanAndPurge(String cookie, int recordType)
	{
		if (Config.D) Log.e(TAG, "Purge: " + recordType);
		try {
		ContentValues values = new ContentValues();
		int rows_deleted = 0;
		// recordType 0 handles contacts and 1 handles groups; any other value does nothing.
		switch (recordType)
		{
			case 0:// contact
				// First removes rows the provider only flagged as deleted, then clears the dirty
				// flag on the rest. The order matters: clearing dirty first would take the flagged
				// rows out of this delete's dirty=1 test and leave them in the table.
				rows_deleted = cr.delete(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						limitToOurAccount(RawContacts.DIRTY + "=1 AND " + RawContacts.DELETED + "=1"),
						null);
				if (Config.D) Log.d(TAG, "Purge: purged " + rows_deleted + " contacts");
				// After this update the next modified and deleted id queries report only changes
				// made after this purge.
				values.put(RawContacts.DIRTY, Integer.valueOf(0));
				// Updating with the sync-adapter flag keeps the update itself from marking the
				// rows dirty again.
				cr.update(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						values,
						limitToOurAccount(RawContacts.DIRTY + "=1"),
						null);
				if (Config.D) Log.d(TAG, "Purge: cleared dirty contact flags");
				break;
			case 1:// group
				// Groups are purged and cleaned with the same two steps and the same order.
				rows_deleted = cr.delete(Groups.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						limitToOurAccount(Groups.DIRTY + "=1 AND " + Groups.DELETED + "=1"),
						null);

				if (Config.D) Log.d(TAG, "Purge: purged " + rows_deleted + " groups");
				values.put(Groups.DIRTY, Integer.valueOf(0));
				cr.update(Groups.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						values,
						limitToOurAccount(Groups.DIRTY + "=1"),
						null);

				if (Config.D) Log.d(TAG, "Purge: cleared dirty group flags");
				break;
			default:
				break;
		}
		}catch(IllegalArgumentException e) {
			
		}
	}
	
	/**
	 * Maps the protocol's phone type names to Phone.TYPE codes by exact, case-sensitive match; any
	 * other string, "custom" included, returns 0. androidToUnityPhoneType maps codes 1 to 20 back
	 * to the same names.
	 */
	private int unityToAndroidPhoneType(String s)
	{
		// 0 is the provider's custom type code, so unknown names are stored as custom phones with
		// no label.
		int retval = 0;
		//Home	1	
		//Work	3	
		//Other	7	
		//Callback	8	
		//Company Main	10	
		//Home Fax	5	
		//Work Fax	4	
		//Mobile	2	
		//Pager	6	
		//Main	12	
		//Other Fax	13	
		//Radio	14	
		//Assistant	19	
		//Car	9	
		//Isdn	11	
		//Mms	20	
		//Telex	15	
		//Tty Tdd	16	
		//Work Pager	18	
		//Mobile Work	17	
		
		if (s.equals("assistant"))
		{
			retval = 19;
		}
		else if (s.equals("callback"))
		{
			retval = 8;			
		}
		else if (s.equals("car"))
		{
			retval = 9;
		}
		else if (s.equals("company_main"))
		{
			retval = 10;
		}
		else if (s.equals("fax_home"))
		{
			retval = 5;
		}
		else if (s.equals("fax_work"))
		{
			retval=4;
		}
		else if (s.equals("home"))
		{
			retval = 1;
		}
		else if (s.equals("isdn"))
		{
			retval = 11;
		}
		else if (s.equals("main"))
		{
			retval = 12;
		}
		else if (s.equals("mms"))
		{
			retval = 20;
		}
		else if (s.equals("mobile"))
		{
			retval=2;
		}
		else if (s.equals("other"))
		{
			retval=7;
		}
		else if (s.equals("fax_other"))
		{
			retval = 13;
		}
		else if (s.equals("pager"))
		{
			retval=6;
		}
		else if (s.equals("radio"))
		{
			retval = 14;
		}
		else if (s.equals("telex"))
		{
			retval = 15;
		}
		else if (s.equals("tty_tdd"))
		{
			retval = 16;
		}
		else if (s.equals("work"))
		{
			retval = 3;
		}
		else if (s.equals("mobile_work"))
		{
			retval = 17;
		}
		else if (s.equals("pager_work"))
		{
			retval = 18;
		}
		return retval;
	}
	
	/**
	 * Email type names carry an email_ prefix; unknown names give 0. Example: "email_work" gives 2
	 * and "work" gives 0.
	 */
	private int unityToAndroidEmailType(String s)
	{
		int retval = 0;
		/*
		Mobile	4	
		Home	1	
		Work	2	
		Other	3	
		*/
		if (s.equals("email_home"))
		{
			retval = 1;
		}
		else if (s.equals("email_mobile"))
		{
			retval=4;
		}
		else if (s.equals("email_other"))
		{
			retval = 3;			
		}
		else if (s.equals("email_work"))
		{
			retval = 2;
		}
		return retval;
	}

	/**
	 * Address names have no prefix: home, work and other map to 1, 2 and 3, and anything else to
	 * 0.
	 */
	private int unityToAndroidAddressType(String s)
	{
		int retval = 0;
		/*
		Work	2	
		Other	3	
		Home	1	
		*/
		if (s.equals("home"))
		{
			retval = 1;
		}
		else if (s.equals("work"))
		{
			retval = 2;
		}
		else if (s.equals("other"))
		{
			retval = 3;
		}
		return retval;
	}

	/**
	 * IM type names carry an im_ prefix; unknown names give 0.
	 */
	private int unityToAndroidIMType(String s)
	{
		int retval = 0;
		/*
		Home	1	
		Work	2	
		Other	3	
		*/
		if (s.equals("im_home"))
		{
			retval = 1;
		}
		else if (s.equals("im_work"))
		{
			retval = 2;
		}
		else if (s.equals("im_other"))
		{
			retval = 3;
		}
		return retval;
	}
	
	/**
	 * Unlike the other mappers this one compares case-insensitively, so "Skype" and "SKYPE" both
	 * give 3.
	 */
	private int unityToAndroidIMServiceType(String s)
	{
		// Starting from -1, the custom protocol code, makes every unknown service a custom one.
		int retval = -1;
		if (s.compareToIgnoreCase("aim") == 0)
		{
			retval = 0;
		}
		else if (s.compareToIgnoreCase("gmail") == 0)
		{
			retval = 5;
		}
		else if (s.compareToIgnoreCase("icq") == 0)
		{
			retval = 6;
		}
		else if (s.compareToIgnoreCase("jabber") == 0)
		{
			retval = 7;
		}
		else if (s.compareToIgnoreCase("msn") == 0)
		{
			retval = 1;
		}
		else if (s.compareToIgnoreCase("netmeeting") == 0)
		{
			retval = 8;
		}
		else if (s.compareToIgnoreCase("qq") == 0)
		{
			retval = 4;
		}
		else if (s.compareToIgnoreCase("skype") == 0)
		{
			retval = 3;
		}
		else if (s.compareToIgnoreCase("yahoo") == 0)
		{
			retval = 2;
		}
		return retval;
	}
	
	/**
	 * Organization names work and other map to 1 and 2, anything else to 0.
	 */
	private int unityToAndroidOrganizationType(String s)
	{
		int retval = 0;
		/*
		Work	1	
		Other	2	
		*/
		if (s.equals("work"))
		{
			retval = 1;
		}
		else if (s.equals("other"))
		{
			retval = 2;
		}
		return retval;
	}
	
	/**
	 * Nickname names carry a nick_ prefix; unknown names give 0.
	 */
	private int unityToAndroidNicknameType(String s)
	{
		int retval = 0;
		/*
		Nick Default	1	
		Nick Initials	5	
		Nick Maiden	3	
		Nick Other	2	
		Nick Short	4	
		*/
		if (s.equals("nick_default"))
		{
			retval = 1;
		}
		else if (s.equals("nick_initials"))
		{
			retval = 5;
		}
		else if (s.equals("nick_maiden"))
		{
			retval = 3;
		}
		else if (s.equals("nick_other"))
		{
			retval = 2;
		}
		else if (s.equals("nick_short"))
		{
			retval = 4;
		}
		return retval;
	}

	/**
	 * URL names carry a url_ prefix except "home_page", which is a separate code from "url_home".
	 */
	private int unityToAndroidURLType(String s)
	{
		int retval = 0;
		/*
		Home Page	1	
		Work	5	
		Other	7	
		Blog	2	
		Profile	3	
		Home	4	
		Ftp	6	
		*/
		
		if (s.equals("url_blog"))
		{
			retval = 2;
		}
		else if (s.equals("url_ftp"))
		{
			retval = 6;
		}
		else if (s.equals("url_home"))
		{
			retval = 4;
		}
		else if (s.equals("home_page"))
		{
			// "home_page" maps to 1 while "url_home" maps to 4.
			retval = 1;
		}
		else if (s.equals("url_other"))
		{
			retval = 7;
		}
		else if (s.equals("url_profile"))
		{
			retval = 3;
		}
		else if (s.equals("url_work"))
		{
			retval = 5;
		}
		return retval;
	}
	
	/**
	 * Code 0 and any unknown code give "other", the same name as code 7, so custom-typed and
	 * other-typed phones read back with the same type and differ only in the label.
	 */
	private String androidToUnityPhoneType(int i)
	{
		String retval = "other";
		
		//Callback	8	
		//Company Main	10	
		//Home Fax	5	
		//Work Fax	4	
		//Isdn	11	
		//Other Fax	13
		//Assistant	19	
		//Car	9	
		//Radio	14	
		//Tty Tdd	16
		//Mobile Work	17	
		//Pager Work	18

		
		switch(i) {
		// Code 0 keeps the default "other".
		case 0:
			break;
		case 1:
			retval="home";
			break;
		case 2:
			retval="mobile";
			break;
		case 3:
			retval="work";
			break;
		case 4:
			retval="fax_work";
			break;
		case 5:
			retval="fax_home";
			break;
		case 6:
			retval="pager";
			break;
		case 7:
			retval="other";
			break;
		case 8:
			retval="callback";
			break;
		case 9:
			retval="car";
			break;
		case 10:
			retval="company_main";
			break;
		case 11:
			retval="isdn";
			break;
		case 12:
			retval="main";
			break;
		case 13:
			retval="fax_other";
			break;
		case 14:
			retval="radio";
			break;
		case 15:
			retval="telex";
			break;
		case 16:
			retval="tty_tdd";
			break;
		case 17:
			retval="mobile_work";
			break;
		case 18:
			retval="pager_work";
			break;
		case 19:
			retval="assistant";
			break;
		case 20:
			retval="mms";
			break;
		default:
			break;
		}
		return retval;
	}
	/**
	 * Codes 0 and unknown codes give email_other, the same name as code 3.
	 */
	private String androidToUnityEmailType(int i)
	{
		String retval = "email_other";
		switch(i) {
		case 1:
			retval="email_home";
			break;
		case 2:
			retval="email_work";
			break;
		case 3:
			retval="email_other";
			break;
		case 4:
			retval="email_mobile";
			break;
		case 0:
		default:
			break;
		}
		return retval;
	}

	/**
	 * Codes 0 and unknown codes give "other", the same name as code 3.
	 */
	private String androidToUnityAddressType(int i)
	{
		String retval = "other";
		switch(i) {
		case 1:
			retval="home";
			break;
		case 2:
			retval="work";
			break;
		case 3:
			retval="other";
			break;
		case 0:
		default:
			break;
		}
		return retval;
	}

	/**
	 * Only codes 1, 2 and 3 have names here; 0 and any other code return the initial value.
	 */
	private String androidToUnityIMType(int i)
	{
		String retval = "email_other";
		switch(i) {
		case 1:
			retval="im_home";
			break;
		case 2:
			retval="im_work";
			break;
		case 3:
			retval="im_other";
			break;
		case 0:
		default:
			break;
		}
		return retval;
	}

	/**
	 * label is used only for protocol -1; unknown codes give an empty string.
	 */
	private String androidToUnityIMServiceType(int i, String label)
	{
		String retval = "";
		switch(i) {
		case 0:
			retval="aim";
			break;
		case 1:
			retval="msn";
			break;
		case 2:
			retval="yahoo";
			break;
		case 3:
			retval="skype";
			break;
		case 4:
			retval="qq";
			break;
		case 5:
			retval="gmail";
			break;
		case 6:
			retval="icq";
			break;
		case 7:
			retval="jabber";
			break;
		case 8:
			retval="netmeeting";
			break;
		// For the custom protocol the stored CUSTOM_PROTOCOL text is returned, which may be null.
		case -1://custom use the custom label
			retval=label;
			break;
		default:
			break;
		}
		return retval;
	}
	/**
	 * Codes 0 and unknown codes give "other", the same name as code 2.
	 */
	private String androidToUnityOrganizationType(int i)
	{
		String retval = "other";
		switch(i) {
		case 1:
			retval="work";
			break;
		case 2:
			retval="other";
			break;
		case 0:
		default:
			break;
		}
		return retval;
	}
	/**
	 * Codes 0 and unknown codes give "other", which is not one of the nick_ names the reverse
	 * mapper knows, so such nicknames are stored back with code 0.
	 */
	private String androidToUnityNicknameType(int i)
	{
		String retval = "other";
		switch(i) {
		case 1:
			retval="nick_default";
			break;
		case 2:
			retval="nick_other";
			break;
		case 3:
			retval="nick_maiden";
			break;
		case 4:
			retval="nick_short";
			break;
		case 5:
			retval="nick_initials";
			break;
		case 0:
		default:
			break;
		}
		return retval;
	}
	/**
	 * Codes 0 and unknown codes give "other", which unityToAndroidURLType maps back to 0.
	 */
	private String androidToUnityURLType(int i)
	{
		String retval = "other";
		/*
		Home Page	1	
		Blog	2	
		Profile	3	
		Home	4	
		Work	5	
		Ftp	6	
		Other	7	
		*/
		switch (i)
		{
		case 1:
			retval="home_page";
			break;
		case 2:
			retval="url_blog";
			break;
		case 3:
			retval="url_profile";
			break;
		case 4:
			retval="url_home";
			break;
		case 5:
			retval="url_work";
			break;
		case 6:
			retval="url_ftp";
			break;
		case 7:
			retval="url_other";
			break;
		case 0:
		default:
			break;
		}
		return retval;
	}
	
	@Override
	public Boolean moveContactsToMSAccount() {
		
		// Copies the members of one account type's "My Contacts" group into the sync account,
		// merging into a matching sync-account contact where checkContact finds one and rewriting
		// the contact itself otherwise.
		if (Config.V) Log.v(TAG, "moveContactsToMSAccount START");
		
		// Start and finish times go to the application log whether or not anything is moved.
		MissingSyncApp.appendLog("Preparing contacts start at " + Utility.getCurrentSystemTime()); 		
		Boolean bRetVal = true;
		
		JSONArray deviceGroupMembers = null;
        // Without a sync account nothing is moved and the method only writes the two log lines.
        if (SyncAccount.sContactAccount != null)
        {   
        	// Looks for the group titled My Contacts in accounts of the account type named in the
        	// selection; only the first match is used, and its member raw-contact ids decide which
        	// contacts are processed.
        	Cursor group_cursor = cr.query(Groups.CONTENT_URI,
                    new String[] {Groups._ID, Groups.ACCOUNT_NAME, Groups.TITLE},
                    Groups.DELETED + "=0 AND " + "("+Groups.ACCOUNT_TYPE + "='com.google' AND " + Groups.TITLE+"='My Contacts')" ,
                    null,
                    null);   
        	// A null cursor or no matching group leaves deviceGroupMembers null, so no contact is
        	// processed.
        	if (group_cursor!=null) {
        		if (group_cursor.moveToFirst())
        		{
        			int groupIdColumn = group_cursor.getColumnIndex(Groups._ID);
        			// The group id is read as a string and passed to getGroupWithFakeUid, which is
        			// not scoped to the sync account.
        			String groupIdStr = group_cursor.getString(groupIdColumn);        			
        			try {
        				// Any failure while reading the group is only printed, leaving
        				// deviceGroupMembers null.
        				String contactGroupIdStr = getGroupWithFakeUid(groupIdStr);
						if (Config.D) Log.d(TAG, "Contact group string:"+contactGroupIdStr);
						JSONObject tempJson = new JSONObject(contactGroupIdStr); // the json text
						JSONObject resultJson = tempJson.getJSONObject("result");
						JSONObject groupJson = resultJson.getJSONObject("record");
						// members holds raw contact ids as strings.
						deviceGroupMembers = groupJson.getJSONArray("members");
						
					} catch (SQLiteConstraintException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnityException e) {
						e.printStackTrace();
					}        	
        		} 
        		group_cursor.close();
        	} 
  
    		// All non-deleted raw contacts of the same account type, in any account of that type.
    		Cursor mover_cursor = cr.query(RawContacts.CONTENT_URI,
    				new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
    				RawContacts.DELETED + "=0 AND " + RawContacts.ACCOUNT_TYPE + "='com.google'",
    				null,
    				null);   
    		if (mover_cursor!=null) {
    			int accountNameColumn = mover_cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
    			int idColumn = mover_cursor.getColumnIndex(RawContacts._ID);
    			int nCount = 0;
    			// Nothing is processed unless the group lookup produced at least one member.
    			if (mover_cursor.moveToFirst() && deviceGroupMembers!=null && deviceGroupMembers.length()>0) {
        			MissingSyncApp.appendLog("Total number of contacts= " + Integer.toString(deviceGroupMembers.length()));
	                // The member list is serialized once and tested with contains for each contact
	                // below.
	                String groupMemberStr = deviceGroupMembers.toString();
	    			do {    
	    				
	    				// Membership is tested against the text of the serialized members array,
	    				// with the id in its quotes, so that id 1 does not match a member 12.
	    				if (!groupMemberStr.contains("\"" + mover_cursor.getString(idColumn) + "\"")) {
	    					//If this is not a My Contact
	    				} else {
	    					nCount+=1;
	    					// The status text counts matched contacts against the size of the
	    					// member list.
	    					MissingSyncApp.up.setStatus(MissingSyncApp.resources.getText(R.string.preparing_contacts).toString()+" "+Integer.toString(nCount)+MissingSyncApp.resources.getText(R.string.preparing_contacts2).toString()+Integer.toString(deviceGroupMembers.length())+MissingSyncApp.resources.getText(R.string.preparing_contacts3).toString());
	    					String accountName = mover_cursor.getString(accountNameColumn);
	    					if (Config.D) Log.d(TAG, "AccountName:"+accountName);
		    				// Contacts already in the sync account, with the name compared
		    				// ignoring case, and rows with a null account name are passed over.
		    				if ((accountName!=null) && (!accountName.equalsIgnoreCase(SyncAccount.sContactAccount.name))) {
			    				String msContactID = "";
			    				try {
									// checkContact returns the id of a sync-account contact with
									// the same display name, and the same company when this
									// contact has one, or an empty string when none is found.
									msContactID = checkContact(mover_cursor.getString(idColumn));
								} catch (SQLiteConstraintException e1) {
									e1.printStackTrace();
								} catch (JSONException e1) {
									e1.printStackTrace();
								} catch (UnityException e1) {
									e1.printStackTrace();
								}						
			    				// A failed check leaves msContactID empty, so the contact is then
			    				// rewritten as if no match existed.
			    				if (Config.D) Log.d(TAG, "msContactID:"+msContactID);
								//If the contact is in the MS account then merge.
			    				if (msContactID != null && msContactID != ""){ 
									if (Config.D) Log.d(TAG, "Contact found in M/S account: checking to see if merge is needed "+msContactID);
				    				try {
										// mergeContact returns null when the source adds nothing
										// to the target, and then the target is left untouched and
										// not marked dirty.
										JSONObject contact = mergeContact(mover_cursor.getString(idColumn), msContactID);

										if(contact != null) {
											// The merged record carries the target's own row ids
											// for items it already had and no ids for copied
											// items, so modifyContact updates the former and
											// inserts the latter.
											modifyContact(msContactID, contact);
											ContentValues values = new ContentValues();
											// Writes made with the sync-adapter flag do not set
											// dirty, so the flag is set by hand to have the next
											// sync report the contact.
											values.put(RawContacts.DIRTY, Integer.valueOf(1));
											// The dirty update is scoped to the sync account,
											// which the target contact belongs to.
											cr.update(RawContacts.CONTENT_URI.buildUpon()
													.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
													.build(),
													values,
													limitToOurAccount(RawContacts._ID + "=" + msContactID),
													null);
										}
									} catch (SQLiteConstraintException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnityException e) {
										e.printStackTrace();
									}
			    				} else {
			    					// rewrite the contact from its fake-uid form and mark it dirty
			    					String mover_contact_id = mover_cursor.getString(idColumn);
									// getContactWithFakeUid supplies the uid keys that
									// modifyContact needs for its id map.
									try {
										// The contact is read with its own row ids, so
										// modifyContact updates its existing rows; the update also
										// writes the sync account's ACCOUNT_TYPE and ACCOUNT_NAME
										// into the raw contact.
										String contactStr = getContactWithFakeUid(mover_contact_id);
										if (Config.D) Log.d(TAG, "Contact string:"+contactStr);
										JSONObject tempJson = new JSONObject(contactStr); // the json text
										JSONObject resultJson = tempJson.getJSONObject("result");
										JSONObject contactJson = resultJson.getJSONObject("record");
										// The contact is written back onto its own id, not copied
										// into a new raw contact.
										modifyContact(mover_contact_id, contactJson);
										ContentValues values = new ContentValues();
										values.put(RawContacts.DIRTY, Integer.valueOf(1));
										cr.update(RawContacts.CONTENT_URI.buildUpon()
												.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
												.build(),
												values,
												limitToOurAccount(RawContacts._ID + "=" + mover_contact_id),
												null);
										
									} catch (SQLiteConstraintException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnityException e) {
										e.printStackTrace();
									}
			    				}				
							} 

	    				}
	    			} while ((mover_cursor.moveToNext()) && (!MissingSyncApp.up.isReady()));
    			}
    			// The loop above also stops once MissingSyncApp.up.isReady() returns true.
    			mover_cursor.close();
    		}
    	}       	
    	// The finish time is logged even when the loop stopped early.
    	MissingSyncApp.appendLog("Preparing contacts finished at " + Utility.getCurrentSystemTime());
		return bRetVal;
	}

    /**
     * Builds the same record as getContact but numbers the contact and every item with a running
     * uid and adds device_record_id, so the result can be fed to modifyContact, which reads uid
     * for every item it maps.
     */
    public String getContactWithFakeUid(String id) throws JSONException, UnityException, SQLiteConstraintException {
        if (Config.V) Log.v(TAG, "getContactWithFakeUid id: " + id);
        // The contact gets 1, then each phone, email, IM, address, organization, note, nickname
        // and url in query order gets the next number. Example: two phones and one email give the
        // contact 1, the phones 2 and 3 and the email 4.
        int uid = 1;
        JSONObject c = new JSONObject();
        // device_record_id repeats the raw contact id that "id" carries in getContact.
        c.put("device_record_id", id);
        c.put("uid", uid++);

        // extract RAW field.
        cursor = cr.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, limitToOurAccount(RawContacts._ID + "=?"), new String[]{id}, null);
        if (cursor == null) {
            throw new UnityException("Phone record query failure.", false);
        }

        // A missing raw contact leaves the raw-contact keys out without error.
        if (cursor.moveToFirst()) {
            int idx;
            if ((idx = cursor.getColumnIndex(RawContacts.CUSTOM_RINGTONE)) >= 0) {
                c.put("custom_ringtone", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.SEND_TO_VOICEMAIL)) >= 0) {
                c.put("send_to_voicemail", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.LAST_TIME_CONTACTED)) >= 0) {
                c.put("last_time_contacted", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.STARRED)) >= 0) {
                c.put("starred", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.TIMES_CONTACTED)) >= 0) {
                c.put("times_contacted", cursor.getString(idx));
            }
        }
        cursor.close();

        // extract name record
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, STRUCTURED_NAME_PROJECTION,
                StructuredName.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, StructuredName.CONTENT_ITEM_TYPE}, null);
        if (cursor == null) {
            throw new UnityException("Phone record query failure.", false);
        }

        // Only the first name row is read, as in getContact.
        if (cursor.moveToFirst()) {
            int idx;
            if ((idx = cursor.getColumnIndex(StructuredName.FAMILY_NAME)) >= 0) {
                c.put("last", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.GIVEN_NAME)) >= 0) {
                c.put("first", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.MIDDLE_NAME)) >= 0) {
                c.put("middle", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PREFIX)) >= 0) {
                c.put("prefix", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.SUFFIX)) >= 0) {
                c.put("suffix", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)) >= 0) {
                c.put("lastpron", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)) >= 0) {
                c.put("firstpron", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME)) >= 0) {
                c.put("middlepron", cursor.getString(idx));
            }
        }
        cursor.close();

        // extract phone records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, PHONES_PROJECTION,
                Phone.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Phone.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Phone record query failure.", false);
        }

        // Items with no rows leave the key out, so modifyContact will delete any rows of that kind
        // when the record is written back after merging.
        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject phone = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                phone.put("value", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                phone.put("type", androidToUnityPhoneType(type));
                // The uid is assigned in the same pass that builds each item, so numbering follows
                // the cursor order.
                phone.put("uid", uid++);
                // A custom label is read only for type 0.
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    if (label != null) {
                        phone.put("label", label);
                    }
                }
                phone.put("id", cursor.getString(cursor.getColumnIndex(StructuredName._ID)));
                recordList.put(phone);
                if (Config.V) Log.v(TAG, "getContact processing phone..." + phone.toString());
            } while (cursor.moveToNext());

            c.put("phones", recordList);
        }

        cursor.close();

        // extract email records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, EMAIL_PROJECTION,
                Phone.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Email.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Email record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject email = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                // Email.ADDRESS is the same column as the Email.DATA listed in the projection.
                email.put("value", cursor.getString(cursor.getColumnIndex(Email.ADDRESS)));
                email.put("type", androidToUnityEmailType(type));
                email.put("uid", uid++);
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                    if (label != null) {
                        email.put("label", label);
                    }
                }
                email.put("id", cursor.getString(cursor.getColumnIndex(Email._ID)));
                recordList.put(email);
                if (Config.V) Log.v(TAG, "getContact processing email address..." + email.toString());
            } while (cursor.moveToNext());

            c.put("emails", recordList);
        }

        cursor.close();

        // extract im records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, IM_PROJECTION,
                Im.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Im.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Im record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject im = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Im.TYPE));
                im.put("user", cursor.getString(cursor.getColumnIndex(Im.DATA)));
                im.put("type", androidToUnityIMType(type));
                im.put("uid", uid++);
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Im.LABEL));
                    if (label != null) {
                        im.put("label", label);
                    }
                }
                // The service is derived from protocol and custom protocol as in getContact.
                im.put("service", androidToUnityIMServiceType(cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL)), cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL))));
                im.put("id", cursor.getString(cursor.getColumnIndex(Im._ID)));
                recordList.put(im);
                if (Config.V) Log.v(TAG, "getContact processing im address..." + im.toString());
            } while (cursor.moveToNext());

            c.put("IMs", recordList);
        }

        cursor.close();

        // extract postal address records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, STRUCTURED_POSTAL_PROJECTION,
                StructuredPostal.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, StructuredPostal.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("postal address record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject postal = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
                postal.put("address", cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)));
                postal.put("street", cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET)));
                postal.put("pobox", cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX)));
                postal.put("neighborhood", cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD)));
                postal.put("city", cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY)));
                postal.put("state", cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION)));
                postal.put("zip", cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE)));
                postal.put("country", cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY)));
                // Address items get a uid like every other kind.
                postal.put("uid", uid++);
                postal.put("type", androidToUnityAddressType(type));
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
                    if (label != null) {
                        postal.put("label", label);
                    }
                }
                postal.put("id", cursor.getString(cursor.getColumnIndex(StructuredPostal._ID)));
                recordList.put(postal);
                if (Config.V) Log.v(TAG, "getContact processing postal address..." + postal.toString());
            } while (cursor.moveToNext());

            c.put("addresses", recordList);
        }

        cursor.close();

        cursor = cr.query(ContactsContract.Data.CONTENT_URI, ORGANIZATION_PROJECTION,
                Organization.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Organization.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("organizations record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject org = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
                org.put("company", cursor.getString(cursor.getColumnIndex(Organization.COMPANY)));
                org.put("jobtitle", cursor.getString(cursor.getColumnIndex(Organization.TITLE)));
                org.put("department", cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT)));
                org.put("office", cursor.getString(cursor.getColumnIndex(Organization.OFFICE_LOCATION)));
                org.put("uid", uid++);
                org.put("type", androidToUnityOrganizationType(type));
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Organization.LABEL));
                    if (label != null) {
                        org.put("label", label);
                    }
                }
                org.put("id", cursor.getString(cursor.getColumnIndex(Organization._ID)));
                recordList.put(org);
                if (Config.V)
                    Log.v(TAG, "getContact processing organization record..." + org.toString());
            } while (cursor.moveToNext());

            c.put("organizations", recordList);
        }

        cursor.close();

        // extract notes
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, NOTE_PROJECTION,
                Note.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Note.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("notes record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();

            do {
                JSONObject note = new JSONObject();
                note.put("value", cursor.getString(cursor.getColumnIndex(Note.NOTE)));
                // Notes carry id and uid but no type.
                note.put("id", cursor.getString(cursor.getColumnIndex(Note._ID)));
                note.put("uid", uid++);
                recordList.put(note);
                if (Config.V) Log.v(TAG, "getContact processing note record..." + note.toString());
            } while (cursor.moveToNext());
            c.put("notes", recordList);
        }

        cursor.close();

        //  nick
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, NICKNAME_PROJECTION,
                Nickname.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Nickname.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Nickname record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject nick = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Nickname.TYPE));
                nick.put("value", cursor.getString(cursor.getColumnIndex(Nickname.NAME)));
                nick.put("type", androidToUnityNicknameType(type));
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Nickname.LABEL));
                    if (label != null) {
                        nick.put("label", label);
                    }
                }
                nick.put("id", cursor.getString(cursor.getColumnIndex(Nickname._ID)));
                // Nicknames take their uid after their id is put; the numbering still follows
                // query order.
                nick.put("uid", uid++);
                recordList.put(nick);
                if (Config.V) Log.v(TAG, "getContact processing nickname..." + nick.toString());
            } while (cursor.moveToNext());
            c.put("nicks", recordList);
        }

        cursor.close();

        //  url
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, WEBSITE_PROJECTION,
                Website.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Website.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Nickname record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject url = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
                url.put("value", cursor.getString(cursor.getColumnIndex(Website.URL)));
                url.put("type", androidToUnityURLType(type));
                url.put("uid", uid++);
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Website.LABEL));
                    if (label != null) {
                        url.put("label", label);
                    }
                }
                url.put("id", cursor.getString(cursor.getColumnIndex(Website._ID)));
                recordList.put(url);
                if (Config.V) Log.v(TAG, "getContact processing url..." + url.toString());
            } while (cursor.moveToNext());
            c.put("urls", recordList);
        }

        cursor.close();

        //  photo
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, PHOTO_PROJECTION,
                Photo.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Photo.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Nickname record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            // Only the first photo row is read and Base64 encoded.
            byte[] photoData = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
            if (photoData != null) {
                c.put("picture", Base64.encodeBytes(photoData));
            }
        }

        cursor.close();

        JSONObject result = new JSONObject();
        JSONObject record_parent = new JSONObject();

        // The record is wrapped the same way as in getContact, so callers unwrap result.record.
        c.put("of", "contact");
        record_parent.put("record", c);
        result.put("result", record_parent);

        return result.toString();
    }

	/**
	 * Copies the entries of the source contact that the target contact lacks into the target contact.
	 * Returns the merged target record, or null if nothing was added.
	 */
	private JSONObject mergeContact(String contactId1, String contactId2) throws SQLiteConstraintException, JSONException, UnityException
	{
		if (Config.V)
		{
	        Log.v(TAG,
	                new StringBuilder("mergeContact ")
	                .append(" - sourceContactId: ").append(contactId1)
	                .append(" targetContactId:").append(contactId2).toString());
		}
			
		JSONObject retContact = null;
		// Merging a contact with itself adds nothing and returns null.
		if (contactId1.equalsIgnoreCase(contactId2) == true)
		{
			return null;
		}
		else
		{
			Boolean bInfoAdded = false;
			// Empty ids skip the merge; bInfoAdded then stays false and null is returned.
			if ((contactId1 != null) && (contactId1.length() > 0) &&
				(contactId2 != null) && (contactId2.length() > 0))
			{
				// The source record is read with the fake-uid reader; its row ids are dropped
				// below for every item that gets copied.
				String contactStr = this.getContactWithFakeUid(contactId1);
				if (Config.D) Log.d(TAG,"source contact string:" + contactStr);
				JSONObject  tempJson = new JSONObject(contactStr);
				JSONObject resultJson = tempJson.getJSONObject("result");
				JSONObject srcContactJson = resultJson.getJSONObject("record");
				
				// The target is read the same way and becomes the returned record, so its existing
				// items keep their ids.
				contactStr = this.getContactWithFakeUid(contactId2);
				if (Config.D)
					Log.d(TAG,"target contact string:" + contactStr);
				
				JSONObject  tempJson1 = new JSONObject(contactStr);
				resultJson = tempJson1.getJSONObject("result");
				// retContact is changed in place; every copied item is appended to the target's
				// own arrays.
				retContact = resultJson.getJSONObject("record");		
				// A source kind with no items leaves the target's items of that kind unchanged.
				if (srcContactJson.has("phones") == true)
				{
					JSONArray srcPhonearr = srcContactJson.getJSONArray("phones");
					JSONArray phonearr = null;
					// A target with no phones starts from an empty array so source phones can be
					// appended.
					if (retContact.has("phones") == false)
						phonearr = new JSONArray();
					else
						phonearr = retContact.getJSONArray("phones");
					for (int i = 0; i < srcPhonearr.length(); i++)
					{
						JSONObject tempphoneobj = srcPhonearr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing phone..." + tempphoneobj.toString());
						String phoneType = tempphoneobj.getString("type");
						String phoneNum = tempphoneobj.getString("value");
						Boolean bFind = false;
						for (int j = 0; j < phonearr.length(); j++)
						{
							JSONObject origjsonobj = phonearr.getJSONObject(j);
							// A source phone matches a target phone when type and value are equal
							// ignoring case. Example: target has mobile 555-0100 and source has
							// mobile 555-0100 and home 555-0199; only the home number is appended.
							if ((phoneType.equalsIgnoreCase(origjsonobj.getString("type")) == true) &&
								(phoneNum.equalsIgnoreCase(origjsonobj.getString("value")) == true))
								bFind = true;
						}
						//if the phone is not found, add it to the list without its id;
						if (bFind == false)
						{
							bInfoAdded = true;
							// The source item's id is removed because it is a row id of the source
							// contact; without an id modifyContact inserts it as a new row of the
							// target.
							if (tempphoneobj.has("id") == true)
								tempphoneobj.remove("id");
							phonearr.put(tempphoneobj);
						}
					}
					// The array is put back only when non-empty, so no empty phones key is added.
					if (phonearr.length() > 0)
						retContact.put("phones", phonearr);
				}
				if (srcContactJson.has("emails") == true)
				{
					JSONArray srcEmailsarr = srcContactJson.getJSONArray("emails");
					JSONArray emailsarr = null;
					if (retContact.has("emails") == false)
						emailsarr = new JSONArray();
					else
						emailsarr = retContact.getJSONArray("emails");
					for (int i = 0; i < srcEmailsarr.length(); i++)
					{
						JSONObject tempemailobj = srcEmailsarr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing email..." + tempemailobj.toString());
						String emailType = tempemailobj.getString("type");
						String emailValue = tempemailobj.getString("value");
						Boolean bFind = false;
						for (int j = 0; j < emailsarr.length(); j++)
						{
							JSONObject origjsonobj = emailsarr.getJSONObject(j);
							if ((emailType.equalsIgnoreCase(origjsonobj.getString("type")) == true) &&
								(emailValue.equalsIgnoreCase(origjsonobj.getString("value")) == true))
								bFind = true;
						}
						//if the email is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if (tempemailobj.has("id") == true)
								tempemailobj.remove("id");
							emailsarr.put(tempemailobj);
						}
					}
					if (emailsarr.length() > 0)
						retContact.put("emails", emailsarr);
				}//emails
				if (srcContactJson.has("IMs") == true)
				{
					JSONArray srcIMArr = srcContactJson.getJSONArray("IMs");
					JSONArray IMsArr = null;
					if (retContact.has("IMs") == false)
						IMsArr = new JSONArray();
					else
						IMsArr = retContact.getJSONArray("IMs");
					for (int i = 0; i < srcIMArr.length(); i++)
					{
						JSONObject tempIMObj = srcIMArr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing im..." + tempIMObj.toString());
						String IMType = tempIMObj.getString("type");
						String IMUser = tempIMObj.getString("user");
						Boolean bFind = false;
						for (int j = 0; j < IMsArr.length(); j++)
						{
							JSONObject origjsonobj = IMsArr.getJSONObject(j);
							if ((IMType.equalsIgnoreCase(origjsonobj.getString("type")) == true) &&
								(IMUser.equalsIgnoreCase(origjsonobj.getString("user")) == true))
								bFind = true;
						}
						//if the IM is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if (tempIMObj.has("id") == true)
								tempIMObj.remove("id");
							IMsArr.put(tempIMObj);
						}
					}
					if (IMsArr.length() > 0)
						retContact.put("IMs", IMsArr);
				}//IMs
				if (srcContactJson.has("addresses") == true)
				{
					JSONArray srcAddressArr = srcContactJson.getJSONArray("addresses");
					JSONArray addressArr = null;
					if (retContact.has("addresses") == false)
						addressArr = new JSONArray();
					else
						addressArr = retContact.getJSONArray("addresses");
					for (int i = 0; i < srcAddressArr.length(); i++)
					{
						JSONObject tempAddressObj = srcAddressArr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing addr..." + tempAddressObj.toString());
						// Missing address fields compare as empty strings, so an address with no
						// city matches one whose city is absent.
						String addtype = "";
						if (tempAddressObj.has("type" ) )
							addtype = tempAddressObj.getString("type");
						
						String formattedAddress = "";
						if (tempAddressObj.has("address" ) )
							formattedAddress = tempAddressObj.getString("address");
											
						String streetAddress = "";
						if (tempAddressObj.has("street" ) )
							streetAddress = tempAddressObj.getString("street");
						
						String poBox = "";
						if (tempAddressObj.has("pobox" ) )
							poBox = tempAddressObj.getString("pobox");
						
						String neighborhood = "";
						if (tempAddressObj.has("neighborhood" ) )
							neighborhood = tempAddressObj.getString("neighborhood");
						
						String city = "";
						if (tempAddressObj.has("city" ) )
							city = tempAddressObj.getString("city");
						String region = "";
						if (tempAddressObj.has("state" ) )
							region = tempAddressObj.getString("state");
						String postalcode = "";
						if (tempAddressObj.has("zip" ) )
							postalcode = tempAddressObj.getString("zip");
						String country = "";
						if (tempAddressObj.has("country" ) )
							country = tempAddressObj.getString("country");
						
						// All nine fields, including the formatted address, must match ignoring
						// case for an address to count as already present.
						Boolean bFind = false;
						for (int j = 0; j < addressArr.length(); j++)
						{
							JSONObject origjsonobj = addressArr.getJSONObject(j);
							String origtype = "";
							if (origjsonobj.has("type" ) )
								origtype = origjsonobj.getString("type");
							
							String origformattedAddress = "";
							if (origjsonobj.has("address" ) )
								origformattedAddress = origjsonobj.getString("address");
							
							String origstreetAddress = "";
							if (origjsonobj.has("street" ) )
								origstreetAddress = origjsonobj.getString("street");
							
							String origpoBox = "";
							if (origjsonobj.has("pobox" ) )
								origpoBox = origjsonobj.getString("pobox");
							
							String origneighborhood = "";
							if (origjsonobj.has("neighborhood" ) )
								origneighborhood = origjsonobj.getString("neighborhood");
							
							String origcity = "";
							if (origjsonobj.has("city" ) )
								origcity = origjsonobj.getString("city");
						
							String origregion = "";
							if (origjsonobj.has("state" ) )
								origregion = origjsonobj.getString("state");
							
							String origpostalcode = "";
							if (origjsonobj.has("zip" ) )
								origpostalcode = origjsonobj.getString("zip");
							
							String origcountry = "";
							if (origjsonobj.has("country" ) )
								origcountry = origjsonobj.getString("country");
							
							// Any single differing field, even only the type, makes the source
							// address a new one.
							if((addtype.equalsIgnoreCase(origtype))&&
								(formattedAddress.equalsIgnoreCase(origformattedAddress))&&
								(streetAddress.equalsIgnoreCase(origstreetAddress))&&
								(poBox.equalsIgnoreCase(origpoBox))&&
								(neighborhood.equalsIgnoreCase(origneighborhood))&&
								(city.equalsIgnoreCase(origcity))&&
								(region.equalsIgnoreCase(origregion))&&
								(postalcode.equalsIgnoreCase(origpostalcode))&&
								(country.equalsIgnoreCase(origcountry))
								)
							{
								bFind = true;
							}
						}
						//if the address is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if (tempAddressObj.has("id") == true)
								tempAddressObj.remove("id");
							addressArr.put(tempAddressObj);
						}
					}
					if (addressArr.length() > 0)
						retContact.put("addresses", addressArr);
				}//addresses
				// Organizations are merged with all of them kept, although modifyContact then
				// writes only the first one.
				if (srcContactJson.has("organizations") == true)
				{
					JSONArray srcOrgArr = srcContactJson.getJSONArray("organizations");
					JSONArray ContentValues = null;
					if (retContact.has("organizations") == false)
						ContentValues = new JSONArray();
					else
						ContentValues = retContact.getJSONArray("organizations");
					for (int i = 0; i < srcOrgArr.length(); i++)
					{
						JSONObject tempOrganizationObj = srcOrgArr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing organization..." + tempOrganizationObj.toString());
						String orgtype = "";
						if (tempOrganizationObj.has("type" ) )
							orgtype = tempOrganizationObj.getString("type");
						
						String company = "";
						if (tempOrganizationObj.has("company" ) )
							company = tempOrganizationObj.getString("company");
						
						String title = "";
						if (tempOrganizationObj.has("jobtitle" ) )
							title = tempOrganizationObj.getString("jobtitle");
						
						String department = "";
						if (tempOrganizationObj.has("department" ) )
							department = tempOrganizationObj.getString("department");
						
						String location = "";
						if (tempOrganizationObj.has("office" ) )
							location = tempOrganizationObj.getString("office");
						
						// Organizations match on type, company, job title, department and office,
						// each compared ignoring case with missing fields as empty strings.
						Boolean bFind = false;
						for (int j = 0; j < ContentValues.length(); j++)
						{
							JSONObject origjsonobj = ContentValues.getJSONObject(j);
							String origtype = "";
							if (origjsonobj.has("type" ) )
								origtype = origjsonobj.getString("type");
							
							String origcompany = "";
							if (origjsonobj.has("company" ) )
								origcompany = origjsonobj.getString("company");
							
							String origtitle = "";
							if (origjsonobj.has("jobtitle" ) )
								origtitle = origjsonobj.getString("jobtitle");
							
							String origdepartment = "";
							if (origjsonobj.has("department" ) )
								origdepartment = origjsonobj.getString("department");
							
							String origlocation = "";
							if (origjsonobj.has("office" ) )
								origlocation = origjsonobj.getString("office");
							// Label is not compared, so two organizations differing only in label
							// count as the same.
							if((orgtype.equalsIgnoreCase(origtype))&&
								(company.equalsIgnoreCase(origcompany))&&
								(title.equalsIgnoreCase(origtitle))&&
								(department.equalsIgnoreCase(origdepartment))&&
								(location.equalsIgnoreCase(origlocation)) )
							{
								bFind = true;
							}
						}
						//if the organization is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if (tempOrganizationObj.has("id") == true)
								tempOrganizationObj.remove("id");
							ContentValues.put(tempOrganizationObj);
						}
					}
					if (ContentValues.length() > 0)
						retContact.put("organizations", ContentValues);
				}//organizations
				if (srcContactJson.has("notes") == true)
				{
					JSONArray srcNotesArr = srcContactJson.getJSONArray("notes");
					JSONArray NotesArr = null;
					if (retContact.has("notes") == false)
						NotesArr = new JSONArray();
					else
						NotesArr = retContact.getJSONArray("notes");
					for (int i = 0; i < srcNotesArr.length(); i++)
					{
						JSONObject tempNotesObj = srcNotesArr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing note..." + tempNotesObj.toString());
						String value = "";
						// Source notes without a value are skipped and never copied.
						if (tempNotesObj.has("value") == false)
							continue;
						value = tempNotesObj.getString("value");
						
						Boolean bFind = false;
						for (int j = 0; j < NotesArr.length(); j++)
						{
							JSONObject origjsonobj = NotesArr.getJSONObject(j);
							if (origjsonobj.has("value") == false)
								continue;
							String origvalue = origjsonobj.getString("value");
							// Notes match on their text alone, ignoring case.
							if (value.equalsIgnoreCase(origvalue) )
							{
								bFind = true;
							}
						}
						//if the Note is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if (tempNotesObj.has("id") == true)
								tempNotesObj.remove("id");
							NotesArr.put(tempNotesObj);
						}
					}
					if (NotesArr.length() > 0)
						retContact.put("notes", NotesArr);
				}//notes
				
				if (srcContactJson.has("nicks") == true)
				{
					JSONArray srcNicksArr = srcContactJson.getJSONArray("nicks");
					JSONArray NicksArr = null;
					if (retContact.has("nicks") == false)
						NicksArr = new JSONArray();
					else
						NicksArr = retContact.getJSONArray("nicks");
					for (int i = 0; i < srcNicksArr.length(); i++)
					{
						JSONObject tempNicksObj = srcNicksArr.getJSONObject(i);
						if (Config.V) Log.v(TAG,"mergeContact processing nickname..." + tempNicksObj.toString());
						// Source nicknames without type or value are skipped; target nicknames
						// without them are never considered a match.
						if ((tempNicksObj.has("type") == false)||
							(tempNicksObj.has("value") == false))
							continue;
						String value = tempNicksObj.getString("value");		
						String type = tempNicksObj.getString("type");
						
						Boolean bFind = false;
						for (int j = 0; j < NicksArr.length(); j++)
						{
							JSONObject origjsonobj = NicksArr.getJSONObject(j);
							if ((origjsonobj.has("type") == false)||
								(origjsonobj.has("value") == false))
								continue;
							String origvalue = origjsonobj.getString("value");
							String origtype = origjsonobj.getString("type");
							// Nicknames match on value and type, both ignoring case.
							if( (value.equalsIgnoreCase(origvalue)) &&
								(type.equalsIgnoreCase(origtype) )
								)
							{
								bFind = true;
							}
						}
						//if the Nicks is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if (tempNicksObj.has("id") == true)
								tempNicksObj.remove("id");
							NicksArr.put(tempNicksObj);
						}
					}
					if (NicksArr.length() > 0)
						retContact.put("nicks", NicksArr);
				}//nicks
				
				if (srcContactJson.has("urls") == true)
				{
					JSONArray srcURLArr = srcContactJson.getJSONArray("urls");
					JSONArray URLArr = null;
					if (retContact.has("urls") == false)
						URLArr = new JSONArray();
					else
						URLArr = retContact.getJSONArray("urls");
					for (int i = 0; i < srcURLArr.length(); i++)
					{
						JSONObject tempURLObj = srcURLArr.getJSONObject(i);
						if (Config.V) Log.v(TAG, "mergeContact processing URL..." + tempURLObj.toString());
						// URLs need type and value; a missing key throws JSONException out of
						// mergeContact.
						String type = tempURLObj.getString("type");
						String value = tempURLObj.getString("value");
						Boolean bFind = false;
						for (int j = 0; j < URLArr.length(); j++)
						{
							JSONObject origjsonobj = URLArr.getJSONObject(j);
							if ((type.equalsIgnoreCase(origjsonobj.getString("type")) == true) &&
								(value.equalsIgnoreCase(origjsonobj.getString("value")) == true))
								bFind = true;
						}
						//if the URL is not found, add it to the list;
						if (bFind == false)
						{
							bInfoAdded = true;
							if ( tempURLObj.has("id") == true)
								tempURLObj.remove("id");
							URLArr.put(tempURLObj);
						}
					}
					if (URLArr.length() > 0)
						retContact.put("urls", URLArr);
				}//urls
				
				// The source picture replaces the target's whenever the Base64 strings differ, so
				// after the merge the target shows the source's photo.
				if (srcContactJson.has("picture") == true)
				{
					if (retContact.has("picture"))
					{
						//if there is difference between two contact image, use src contact picture to overwrite target contact's picture.
						if (srcContactJson.getString("picture").equalsIgnoreCase(retContact.getString("picture")) == false)
						{
							// Any replaced picture counts as added information, so the merged
							// record is returned.
							bInfoAdded = true;
							retContact.put("picture", srcContactJson.getString("picture"));
						}
					}
					else
					{
						bInfoAdded = true;
						retContact.put("picture", srcContactJson.getString("picture"));
					}
				}
				
			}
			// When nothing was copied the method returns null, and the caller then skips
			// modifyContact and the dirty flag.
			if (bInfoAdded == false)
			{
				retContact = null;
			}
		}
		return retContact;
	}
	
	public String getGroupWithFakeUid(String id) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v(TAG, "getGroupWithFakeUid id: " + id);
		// The counter gives the group uid 1, or 2 when the group row is found.
		int nCurrentUid= 1;
		
		JSONObject group= new JSONObject();
		// The id string is kept as given; it is not parsed or trimmed, unlike in getGroup.
		group.put("id", id);
		
		group.put("uid",nCurrentUid++);
		try
		{
			// The group query is not scoped to the account, so groups of other accounts can be
			// read; both move methods rely on this to read a group before it is moved.
			cursor = cr.query(
					ContactsContract.Groups.CONTENT_URI,
					GROUPS_PROJECTION,
					android.provider.BaseColumns._ID+"=?",
					new String[]{id}, null);
		}
		catch (SQLiteException exception)
		{
			throw new UnityException("Invalid record identifier", false);
		}
		// A null cursor is reported as a missing group.
		if (cursor == null)
			throw new UnityException("Group not found.", false);
		if (cursor.moveToFirst())
		{
			/** get the group title and notes */
			group.put("name", cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
			group.put("notes", cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.NOTES)));
			// The second put replaces the uid, so a found group has uid 2.
			group.put("uid",nCurrentUid++);
		}
		cursor.close();

		// Group membership
		cursor = cr.query(
				ContactsContract.Data.CONTENT_URI,
				GROUP_MEMBERS_PROJECTION,
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
				new String[]{id, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
		// A null membership cursor is reported as a query failure.
		if (cursor == null)
			throw new UnityException("Group membership query failure.", false);
		JSONArray members= new JSONArray();
		if (cursor.moveToFirst())
		{
			do
			{
				String pid = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
				members.put(pid);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		// members is always put, possibly empty; moveContactGroupsToMSAccount only adds groups
		// whose list is non-empty.
		group.put("members", members);
		
		JSONObject result= new JSONObject();
		JSONObject recordObj= new JSONObject();
		group.put("of", "group");
		recordObj.put("record", group);
		result.put("result", recordObj);
		return result.toString();
	}

	@Override
	public Boolean moveContactGroupsToMSAccount() {
		if (Config.V)
            Log.v(TAG, "moveContactGroupsToMSAccount START");
		// move all google group records
		MissingSyncApp.appendLog("Preparing contact groups start at "+Utility.getCurrentSystemTime());
    	String accountName="";
    	String msAccountGroupID="";
    	String groupName="";
    	String groupId="";
		int nCount=1;
		int nAccountName;
    	int nGroupName;
    	int nGroupId;
    	boolean bRetVal=true; 
    	StringBuilder out;
    	String newRecordID;
    	
    	// Reads every non-deleted group of the account type named in the selection, across all its
    	// accounts.
    	Cursor moverCursor = cr.query(ContactsContract.Groups.CONTENT_URI,
        		new String[] {
					ContactsContract.Groups._ID,
    				ContactsContract.Groups.ACCOUNT_NAME,
					ContactsContract.Groups.TITLE,
					ContactsContract.Groups.ACCOUNT_TYPE
    				},
					ContactsContract.Groups.DELETED+"=0 AND "+ContactsContract.Groups.ACCOUNT_TYPE+"='com.google'", 
        		null, null);
        // A null cursor or no rows skip straight to the final log line.
        if(moverCursor != null) {
            if(moverCursor.moveToFirst()) {
            	// The logged total is one less than the cursor count, presumably leaving out the
            	// default group.
            	MissingSyncApp.appendLog("Total number of contact groups= "+Integer.toString(moverCursor.getCount()-1));
            	nAccountName=moverCursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
            	nGroupName= moverCursor.getColumnIndex(ContactsContract.Groups.TITLE);
            	nGroupId=moverCursor.getColumnIndex(ContactsContract.Groups._ID);
            	
            	do {            		            					
					// The progress text counts processed groups against the full cursor count.
					out= new StringBuilder(MissingSyncApp.resources.getText(R.string.preparing_contact_groups).toString());
					out.append(" ");
					out.append(Integer.toString(nCount)); 
					out.append(MissingSyncApp.resources.getText(R.string.preparing_contact_groups2).toString());
					out.append(Integer.toString(moverCursor.getCount()));
					out.append(MissingSyncApp.resources.getText(R.string.preparing_contact_groups3).toString());					
					MissingSyncApp.up.setStatus(out.toString());
            		nCount++;
            		// The account name decides whether the group is already in the sync account.
            		accountName=moverCursor.getString(nAccountName);
            		groupName=moverCursor.getString(nGroupName);
            		// if account name is different than MS google account
                    if (Config.D) Log.d(TAG, "AccountName:" + accountName);
            		// Groups already in the sync account are skipped; SyncAccount.sContactAccount
            		// is read here, so a sync account must be set.
            		if(accountName!=null && !accountName.equals(SyncAccount.sContactAccount.name)) { 
		        		//check for mirror group in MS google account
            			msAccountGroupID="";
		        		// A null title skips the lookup, and the next test skips copying as well.
		        		if(groupName!=null) {
							try {
								// the default "My Contacts" group doesn't need to be synced
								if(!groupName.equalsIgnoreCase("My Contacts")) {
	                                msAccountGroupID = checkContactGroup(groupName);
	                            }
							} catch (SQLiteConstraintException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnityException e) {
								e.printStackTrace();
							}			            	
		        		}
		            	// if group isn't found then add group to M/S account
                        if (Config.D) Log.d(TAG, "msAccountGroupID:" + msAccountGroupID);
						// The default My Contacts group is never copied or merged, compared
						// ignoring case.
						if (groupName != null && !groupName.equalsIgnoreCase("My Contacts")) {
		            		// The group id is read only for groups that will be copied or merged.
		            		groupId=moverCursor.getString(nGroupId);
		            		try {
                                // The source group is read with getGroupWithFakeUid, which is not
                                // scoped to the sync account.
                                String groupIdStr = this.getGroupWithFakeUid(groupId);
                                if (Config.D) Log.d(TAG, "Contact group string:" + groupIdStr);
                                JSONObject tempJson = new JSONObject(groupIdStr);
                                JSONObject resultJson = tempJson.getJSONObject("result");
                                JSONObject groupJson = resultJson.getJSONObject("record");
                                // members holds the raw contact ids of the source group.
                                JSONArray deviceGroupMembers = groupJson.getJSONArray("members");

                                String newContactStr;
                                // if group contact found in M/S account
                                if (msAccountGroupID != null && msAccountGroupID != "") {
                                    // get group members
                                    if (Config.D) Log.d(TAG, "Group found in M/S account: " + msAccountGroupID);
                                    // The matching sync-account group is read the same way. Its
                                    // members are compared as serialized text first, so only a
                                    // list differing in content or order goes on to the per-member
                                    // check.
                                    String msContactGroupIdStr = this.getGroupWithFakeUid(msAccountGroupID);
                                    if (Config.D) Log.d(TAG, "MS Contact group string:" + msContactGroupIdStr);
                                    JSONObject tempJson1 = new JSONObject(msContactGroupIdStr);
                                    JSONObject resultJson1 = tempJson1.getJSONObject("result");
                                    JSONObject msGroupJson = resultJson1.getJSONObject("record");

                                    if (msGroupJson != null) {
                                        // get the JSON Array of group members
                                        JSONArray msGroupMembers = msGroupJson.getJSONArray("members");

                                        // compare device and M/S group members
                                        if (!msGroupMembers.toString().equalsIgnoreCase(deviceGroupMembers.toString())) {
                                            // We found some members that are different.
                                            // Add the members from the device to the M/S account record
                                            if (deviceGroupMembers.length() > 0) {
                                                // bUpdated records whether any source member was
                                                // added, so an unchanged group is not rewritten.
                                                Boolean bUpdated = false;
                                                // compare each group member from device
                                                String strMSGroupMembers = msGroupMembers.toString();
                                                // Each source member id not found in quotes in the
                                                // target's member text is appended. Example: target
                                                // ["3","4"] and source ["4","12"] append "12"; the
                                                // quotes keep "1" from matching inside "12".
                                                for (int i = 0; i < deviceGroupMembers.length(); i++) {
                                                    // If the member string isn't already in the M/S group contact, add it
                                                    if (!strMSGroupMembers.contains("\"" + deviceGroupMembers.getString(i) + "\"")) {
                                                        // The appended ids are raw contacts of the source
                                                        // account, so the target gets membership rows
                                                        // pointing at those raw contacts.
                                                        if (Config.D) Log.d(TAG, "Adding group member: " + deviceGroupMembers.getString(i) + " to MS contact group.");
                                                        bUpdated = true;
                                                        msGroupMembers.put(deviceGroupMembers.getString(i));
                                                    }
                                                }
                                                // update the M/S group record if we added any members
                                                if (bUpdated) {
                                                    // update the M/S group members array with the new members
                                                    msGroupJson.put("members", msGroupMembers);
                                                    // update the M/S contact with the new group data
                                                    if (Config.D) Log.d(TAG, "Updating group: " + msGroupJson);
                                                    // modifyGroup replaces every membership row of the
                                                    // target with the merged list and rewrites its title
                                                    // and notes from msGroupJson.
                                                    modifyGroup(msAccountGroupID, msGroupJson);
                                                    // mark the M/S group record that we just updated as dirty
                                                    ContentValues values = new ContentValues();
                                                    // The group is marked dirty by hand, because
                                                    // modifyGroup's writes carry the sync-adapter flag.
                                                    values.put(ContactsContract.Groups.DIRTY, 1);

                                                    // The dirty update is scoped to the sync account,
                                                    // where the target group lives.
                                                    cr.update(ContactsContract.Groups.CONTENT_URI.buildUpon()
                                                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
                                                            .build(), values, limitToOurAccount(ContactsContract.Groups._ID + "=" + msAccountGroupID), null);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // group doesn't exist in the M/S account yet.  Only add it if we have members
                                    if (deviceGroupMembers.length() > 0) {
                                        // add group to M/S account
                                        newContactStr = this.addGroup(groupJson);
                                        // addGroup reads only name, notes and members from
                                        // groupJson, so the source group's id, uid and of keys are
                                        // ignored.
                                        if (Config.D) Log.d(TAG, "newContactStrgroup:" + newContactStr);
                                        JSONObject tempJson1 = new JSONObject(newContactStr);
                                        JSONObject resultJson1 = tempJson1.getJSONObject("result");
                                        // addGroup replies {"result":{"id":...}}; that id selects
                                        // the new group for the dirty update.
                                        newRecordID = resultJson1.getString("id");
                                        if (Config.D) Log.d(TAG, "newRecordID group:" + newRecordID);
                                        // mark the new group as dirty
                                        ContentValues values = new ContentValues();
                                        // The new group is marked dirty so the next
                                        // getModifiedGroupIds reports it.
                                        values.put(ContactsContract.Groups.DIRTY, 1);

                                        // New groups get the sync account's fields in addGroup, so
                                        // the scoped update finds them.
                                        cr.update(ContactsContract.Groups.CONTENT_URI.buildUpon()
                                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
                                                .build(), values, limitToOurAccount(ContactsContract.Groups._ID + "=" + newRecordID), null);
                                    }
                                }
                            } catch (SQLiteConstraintException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnityException e) {
                                e.printStackTrace();
                            }
		        		}
            		}
            	}while(moverCursor.moveToNext() && !MissingSyncApp.up.isReady());            	
            }      
            // The cursor is closed whether the loop ran to the end or stopped early.
            moverCursor.close();
        }
        // The finish time is logged even when no group was processed.
        MissingSyncApp.appendLog("Preparing contact groups finished at "+ Utility.getCurrentSystemTime());
        return bRetVal;
	}
	
	/**
	 * Use device displayname and company to verify the same user in MS account
	 */
	public String checkContact(String strContactId) throws JSONException, UnityException, SQLiteConstraintException {
		// get Display Name
		String strRetVal="";
		// Reads the source contact's display name first; with no name row the method returns an
		// empty string.
		cursor = cr.query(ContactsContract.Data.CONTENT_URI,
				STRUCTURED_NAME_PROJECTION,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID+"=? AND "+
				ContactsContract.Data.MIMETYPE+"=?",
                new String[] {strContactId,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},                
                null);
		// A null cursor or no name row ends the check with no match.
		if (cursor != null && cursor.moveToFirst()) {
			// DISPLAY_NAME is the column the provider fills from the name parts; it is what
			// candidates are matched on.
			int nDisplayName=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
			String strDisplayName=cursor.getString(nDisplayName);
			cursor.close();
			
			// get Company Name
			cursor = cr.query(ContactsContract.Data.CONTENT_URI,
					ORGANIZATION_PROJECTION,
					ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID+"=? AND "+
	                			ContactsContract.Data.MIMETYPE+"=?",
	                new String[] {strContactId,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},                
	                null);
			// A null organization cursor is an error, unlike the name lookup.
			if (cursor == null) {
				throw new UnityException("organizations record query failure.", false);
			}
	    	// An empty company means the match below relies on display name alone.
	    	String strCompanyName="";
	    	if (cursor.moveToFirst()) {	    	
				// Takes the first organization row whose company is non-empty.
				do {
	    			strCompanyName=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
	    		}while(cursor.moveToNext() && (strCompanyName==null || strCompanyName.equals("")));
	    	}
	    	cursor.close();
            if (Config.V)
                Log.v(TAG, "checkContact displayName: "+strDisplayName+" companyName: "+strCompanyName);
            
            // An empty or null display name gives no match.
            if(strDisplayName!=null && !strDisplayName.equals("")) {
            
	            // Candidates are all name rows with the same display name, in any account,
	            // compared exactly by the query.
	            Cursor msContactCursor = cr.query(ContactsContract.Data.CONTENT_URI,
	            		STRUCTURED_NAME_PROJECTION,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME+"=? AND "+
	            		ContactsContract.Data.MIMETYPE+"=?",
	                    new String[] {strDisplayName,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},                
	                    null);
	            // A null candidate cursor simply gives no match.
	            if (msContactCursor != null) {
		            if(msContactCursor.moveToFirst()) {
		            	int nColRawContactId;
		            	String strMSContactId;
		            	String strMSDisplayName;
		            	do {
		            		// Each candidate is identified by its raw contact id.
		            		nColRawContactId = msContactCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		            		strMSContactId=msContactCursor.getString(nColRawContactId);
		            	
		            		// now query column displayname for raw_contact_id=strMSContactId to verify match
		            		cursor = cr.query(ContactsContract.Data.CONTENT_URI,
		            				STRUCTURED_NAME_PROJECTION,
			                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID+"=? AND "+
		            				ContactsContract.Data.MIMETYPE+"=?",
		                            new String[] {strMSContactId,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},                
		                            null);
		            		
		            		// The candidate's own name row is read again and compared ignoring
		            		// case.
		            		strMSDisplayName="";
		            		// A candidate without a name row keeps an empty name and cannot match.
		            		if(cursor != null && cursor.moveToFirst()) {
		                        strMSDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		                        cursor.close();
		                    } else if (cursor != null) cursor.close();
		            		
		            		// Only candidates whose display name matches go on to the company
		            		// check.
		            		if(strMSDisplayName!=null && strMSDisplayName.equalsIgnoreCase(strDisplayName)) {
		            			// With a company, a candidate counts only if one of its
		            			// organization rows has the same company ignoring case; without
		            			// one, the display name alone decides.
		            			if(strCompanyName!=null && !strCompanyName.equals("")) {
		            				// The candidate's organizations are read one row at a time
		            				// until a non-empty company is seen.
		            				cursor = cr.query(ContactsContract.Data.CONTENT_URI,
		            						ORGANIZATION_PROJECTION,
		            						ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID+"=? AND "+
		            				        	ContactsContract.Data.MIMETYPE+"=?",
		            				        new String[] {strMSContactId,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},                
		            				        null);
		            				if (cursor == null) {
		            					msContactCursor.close();
		            					throw new UnityException("organizations record query failure.", false);		            					
		            				}
		            				// A candidate with no organization rows cannot match when the
		            				// source has a company.
		            				if(cursor.moveToFirst()) {
			            		    	String strMSCompanyName;		            		    			            		    	
		            		    		do {
		            		    			strMSCompanyName=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
		            		    			// Null company values are skipped before comparing.
		            		    			if(strMSCompanyName!=null) {
		            		    				// Company names are compared ignoring case.
		            		    				if(strMSCompanyName.equalsIgnoreCase(strCompanyName)) {
				            		    			// A candidate id is returned only if its raw contact
				            		    			// belongs to the sync account, which also leaves out
				            		    			// the source contact, since the caller passes only
				            		    			// contacts of other accounts.
				            		    			Cursor tempcursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				            		    					RAW_CONTACTS_PROJECTION,
						                                    limitToOurAccount(ContactsContract.RawContacts._ID +"=" +strMSContactId), null, null);
				            		    			if(tempcursor!=null) {
			    		    	        				if(tempcursor.moveToFirst()) {
			    		    	        					// The first candidate that passes every test is the
			    		    	        					// one returned.
			    		    	        					strRetVal=strMSContactId;
			    		    	        				}
			    		    	        				tempcursor.close();	    		    	        				
		    		    	        					if(strRetVal!="")
		    		    	        						break;
				            		    			}
		            		    				}
		            		    			}
		            		    		}while(cursor.moveToNext() && (strMSCompanyName==null || strMSCompanyName.equals("")));
		            		    	}
		            		    	cursor.close();	            
		            			}
		            			else {
	    			    			// Without a company the same account check decides on its own.
	    			    			Cursor tempcursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
	    			    					RAW_CONTACTS_PROJECTION, limitToOurAccount(ContactsContract.RawContacts._ID +"=" +strMSContactId), null, null);
	    			    			if(tempcursor!=null) {
	    				    			if(tempcursor.moveToFirst()) {
	    				    				strRetVal=strMSContactId;
	    				    			}
	    				    			tempcursor.close();	
	    				    			if(strRetVal!="")
		    	        					break;
	    			    			}
				            	}
		            		}
		            	}while(msContactCursor.moveToNext());		            
		            }
		            // The candidate cursor is closed after the loop, whether a match was found or
		            // not.
		            msContactCursor.close();
	            }
	        }
		} else if (cursor != null) cursor.close();
        // An empty string means no matching contact in the sync account.
        return strRetVal;
			
	}
	/**
	 * Check for the same group
	 */
	public String checkContactGroup(String strGroupName ) throws JSONException, UnityException, SQLiteConstraintException {
		// Returns the id of the first user group of the sync account whose title equals
		// strGroupName ignoring case, or an empty string.
		String strRetVal="";
	    // Only user groups that are not deleted are scanned, and the selection is scoped to the
	    // sync account.
	    Cursor groupCursor = cr.query(ContactsContract.Groups.CONTENT_URI,
	    		new String[] {
	        			ContactsContract.Groups._ID,
	        			ContactsContract.Groups.TITLE,
	        			ContactsContract.Groups.ACCOUNT_NAME
	        			},
	        				limitToOurAccount("system_id IS NULL AND deleted=0"),
	        			null, null);
        if (Config.V)
            Log.v(TAG, "checkContactGroup group name: "+strGroupName);
        // A null cursor gives an empty result.
        if(groupCursor!=null) {
        	if(groupCursor.moveToFirst()) {
        		int columnNameId;
        		int columnAccountId;
        		String name;
        		String accountName;
        		do {        			
        			columnNameId = groupCursor.getColumnIndex(ContactsContract.Groups.TITLE);
        			columnAccountId = groupCursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
        			name = groupCursor.getString(columnNameId);
        			accountName= groupCursor.getString(columnAccountId);
        			// Title and account name are both compared ignoring case; the scan stops at
        			// the first match.
        			if(name!=null && name.equalsIgnoreCase(strGroupName) && accountName!=null && accountName.equalsIgnoreCase(SyncAccount.sContactAccount.name)) {
        				strRetVal=groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
        				break;
        			}
        		}while(groupCursor.moveToNext());
        	}
        	groupCursor.close();
        }
        if (Config.D)
            Log.d(TAG, "checkContactGroup groupid: " + strRetVal);
		//checkonly in our account
        return strRetVal;
	}
	
	/**
	 * Appends the account test to a selection, joined by AND when the selection is non-empty.
	 * Example: "deleted=0" with account name n and type t gives "deleted=0 AND (account_name='n'
	 * AND account_type='t')"; with no sync account it gives "deleted=0 AND (account_name IS NULL
	 * AND account_type IS NULL)". The RawContacts column names are also used for groups, whose
	 * table has columns of the same names.
	 */
	private String limitToOurAccount(String where) {
		final boolean D = Config.D;
		
		StringBuilder build = new StringBuilder(where);
		// An empty selection gets no leading AND, so "" becomes just the parenthesised test.
		if (build.length() > 0) {
			build.append(" AND ");
		}
		build.append("(");
		// The account name and type are inserted between single quotes as plain text.
		if (SyncAccount.sContactAccount != null) {
			build.append(ContactsContract.RawContacts.ACCOUNT_NAME);
			build.append("='");
			build.append(SyncAccount.sContactAccount.name);
			build.append("' AND ");
			build.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			build.append("='");
			build.append(SyncAccount.sContactAccount.type);
			build.append("')");
		}
		else {
			// Without a sync account only rows with no account at all match.
			build.append(ContactsContract.RawContacts.ACCOUNT_NAME);
			build.append(" IS NULL");
			build.append(" AND ");
			build.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			build.append(" IS NULL");
			build.append(")");
		}
		if (D)Log.d(TAG,".limitToOurAccount: "+build.toString());
		return build.toString();
	}
	/**
	 * Builds the reverse test: with a sync account both name and type must differ from the
	 * account's, and without one both must be non-null.
	 */
	private String exceptFromOurAccount(String where) {
		final boolean D = Config.D;
		
		StringBuilder build = new StringBuilder(where);
		if (build.length() > 0) {
			build.append(" AND ");
		}
		build.append("(");
		// Both conditions are joined with AND, so a row differing only in name or only in type
		// does not match.
		if (SyncAccount.sContactAccount != null) {
			build.append(ContactsContract.RawContacts.ACCOUNT_NAME);
			build.append("!='");
			build.append(SyncAccount.sContactAccount.name);
			build.append("' AND ");
			build.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			build.append("!='");
			build.append(SyncAccount.sContactAccount.type);
			build.append("')");
		}
		else {
			build.append(ContactsContract.RawContacts.ACCOUNT_NAME);
			build.append(" IS NOT NULL");
			build.append(" AND ");
			build.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			build.append(" IS NOT NULL");
			build.append(")");
		}
		if (D)Log.d(TAG,".exceptOurAccount: "+build.toString());
		return build.toString();
	}

	/**
	 * Records pairs of client uid and either an existing row id or the placeholder "##ID##", one
	 * list per kind, in insertion order. generateIdMappedJsonResponse walks the lists in a fixed
	 * kind order and hands out inserted ids in that same order, so the order of the put calls in
	 * addContact and modifyContact must match the order in which their insert operations are
	 * queued.
	 */
	private final class UnityContactIdMap {
		/**
		 * Each entry is a two-element array of uid and id; duplicates are kept as separate
		 * entries.
		 */
		private final ArrayList<String[]> recordMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> phoneMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> emailMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> imMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> addrMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> orgMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> noteMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> nickMapList = new ArrayList<String[]>();
		private final ArrayList<String[]> websiteMapList = new ArrayList<String[]>();
		
		/**
		 * Maps client IDs for unity contact records and their sub-records to the associated remote IDs.
		 */
		public UnityContactIdMap() {}
		
		/**
		 * Only the first record mapping is used when the response is built.
		 */
		public void putRecord(String key, String value) {
			put(key, value, recordMapList);
		}
		
		public void putPhone(String key, String value) {
			put(key, value, phoneMapList);
		}
		
		public void putEmail(String key, String value) {
			put(key, value, emailMapList);
		}
		
		public void putIm(String key, String value) {
			put(key, value, imMapList);
		}
		
		public void putAddr(String key, String value) {
			put(key, value, addrMapList);
		}
		
		public void putOrg(String key, String value) {
			put(key, value, orgMapList);
		}
		
		public void putNote(String key, String value) {
			put(key, value, noteMapList);
		}
		
		public void putNick(String key, String value) {
			put(key, value, nickMapList);
		}
		
		public void putWebsite(String key, String value) {
			put(key, value, websiteMapList);
		}
		
		/**
		 * Example: record uid "c1" with the placeholder, phone "p1" mapped to "5" and phone "p2"
		 * to the placeholder, with insertedRecordIds ["40","41"], give
		 * {"result":{"record":{"c1":"40","phones":{"p1":"5","p2":"41"}}}}.
		 */
		public String generateIdMappedJsonResponse(String[] insertedRecordIds) throws JSONException {
			// nextIdIndex is the position of the next unused inserted id.
			int nextIdIndex = 0;
			JSONObject idMap = new JSONObject();
			String[] currentMapping;
			try {
				// An empty record list throws IndexOutOfBoundsException, which is only logged; the
				// sub-lists are still mapped.
				currentMapping = recordMapList.get(0);
				// matches with "##ID##" acts as an exact comparison, since the pattern has no
				// regular-expression metacharacters.
				if (!currentMapping[1].matches("##ID##")) {
					idMap.put(currentMapping[0], currentMapping[1]);
				} else {
					idMap.put(currentMapping[0], insertedRecordIds[nextIdIndex++]);
				}
			} catch (IndexOutOfBoundsException e) {
				// The warning is the only effect of a missing record mapping; the reply then has
				// no top-level record id.
				Log.w(TAG, "skipping missing record id in desktop command");
			}
			// Each call returns how many placeholders it consumed, so the next kind starts after
			// them; the order here must match the order of kinds in the batch.
			nextIdIndex += addSubIdMappingToJson(idMap, phoneMapList, "phones", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, emailMapList, "emails", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, imMapList, "IMs", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, addrMapList, "addresses", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, orgMapList, "organizations", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, noteMapList, "notes", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, nickMapList, "nicks", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, websiteMapList, "urls", insertedRecordIds, nextIdIndex);
			
			// The map is wrapped as {"result":{"record":...}}, the same envelope the record
			// readers use.
			JSONObject result = new JSONObject();
			JSONObject record = new JSONObject();
			record.put("record", idMap);
			result.put("result", record);
			return result.toString();
		}
		
		/**
		 * Stores the pair as a new array; an earlier pair with the same uid is not replaced.
		 */
		private void put(String key, String val, ArrayList<String[]> list) {
			String[] itemMap = {key,val};
			list.add(itemMap);
		}
		
		/**
		 * Add a JSONObject to the given idMap with key unitySubidListTag.  Mappings in the given list whose value is
		 * "##ID##" take the next ID from insertedRecordIds, starting at index insertCount.
		 * 
		 * Returns the count of IDs pulled from the given array so the next JSON object (for a different list) will start
		 * from the correct position in the insertedRecordIds array.
		 */
		private int addSubIdMappingToJson(JSONObject idMap, ArrayList<String[]> mapList, String unitySubidListTag, String[] insertedRecordIds, int insertCount) throws JSONException {
			// Kinds with no mappings add no key to the response.
			if (!mapList.isEmpty()) {
				int insertsUsed = 0;
				JSONObject subIds = new JSONObject();
				String[] currentMapping;
				// Mappings are walked in insertion order, which is the order of the matching
				// insert operations.
				for (int i=0; i<mapList.size(); i++) {
					currentMapping = mapList.get(i);
					// Placeholders take the next inserted id; existing ids are copied as they are.
					if (currentMapping[1].matches("##ID##")) {
						insertsUsed++;
						// With fewer inserted ids than placeholders this throws
						// ArrayIndexOutOfBoundsException, which is not caught here.
						subIds.put(currentMapping[0], insertedRecordIds[insertCount++]);
					} else {
						subIds.put(currentMapping[0], currentMapping[1]);
					}
				}
				// A repeated uid within one kind keeps only the last id, since JSONObject.put
				// replaces the earlier value.
				idMap.put(unitySubidListTag, subIds);
				return insertsUsed;
			}
			// Nothing was consumed, so the caller's index stays where it was.
			return 0;
		}
	}

}
