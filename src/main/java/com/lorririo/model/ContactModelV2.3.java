package com.lorririo.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.Base64;
import com.lorririo.test.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactModelV2 implements ContactsModel {

	private Cursor cursor;
	private ContentResolver cr;

	/**
	 * Applies one incoming contact to an existing raw contact by queuing every change into a
	 * single batch and applying it once at the end. contactId must parse as a long, and cr must be
	 * set before this is called. A failed query, a missing required JSON key, a non-numeric "id"
	 * or bad photo Base64 all throw before applyBatch, so nothing is written in those cases.
	 * Returns the id map built in recMap, filled with the ids of inserted rows.
	 */
	@Override
	public String modifyContact(String contactId, JSONObject contact) throws JSONException, UnityException, SQLiteConstraintException {
		
		if (Config.V) Log.v("ContactModelV2", "modifyContact START: "+contact.toString());
		
		UnityContactIdMap recMap = new UnityContactIdMap();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder cpoBuilder;
		ContentValues values = new ContentValues();
		values.clear();
		
		// Suspends aggregation on the raw contact so the provider does not re-join or split
		// contacts while the batch rewrites its data rows.
		values.put(ContactsContract.RawContacts.AGGREGATION_MODE,  ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
		// With no sync account, both account columns are set to null rather than left as they
		// were.
		if(SyncAccount.sContactAccount != null) {
			values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
			values.put(ContactsContract.RawContacts.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		} else {
			values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
			values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		}
		
		// Only keys present in the JSON are written. Absent ones keep their stored values because
		// this is an update.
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
		// CALLER_IS_SYNCADAPTER marks this as a sync adapter write, so the provider does not flag
		// the rows as dirty for another upload.
		cpoBuilder = ContentProviderOperation.newUpdate(contactUri
				.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				.build());
		cpoBuilder.withValues(values);
		ops.add(cpoBuilder.build());
		if (contact.has("uid"))
			recMap.putRecord(contact.getString("uid"), contactId);
		
		//PHONE
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{Phone.CONTENT_ITEM_TYPE},
				null);
		// One set is reused for every data kind and cleared before each query. It holds the stored
		// row ids of the current kind that have not yet been matched.
		HashSet<Long> dataIds = new HashSet<Long>();
		dataIds.clear();
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					dataIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Phone record query failure.", false);
		// Reached only with a non-null cursor, because the null case throws first.
		cursor.close();
		if(contact.has("phones")) {
			JSONArray phoneNumbers = contact.getJSONArray("phones");
			for (int i=0;i<phoneNumbers.length();i++) {
				JSONObject phoneNumber = phoneNumbers.getJSONObject(i);
				// Holds the existing data row id, or null when the entry has no "id" and must be
				// inserted.
				Long isNew = null;
				if (phoneNumber.has("id")) {
					// A non-numeric "id" throws NumberFormatException, which is not caught here.
					isNew = new Long(phoneNumber.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				// "value" is required. getString throws JSONException when it is missing, which
				// aborts the whole contact.
				values.put(Phone.NUMBER, phoneNumber.getString("value"));
				// A label always wins and forces TYPE_CUSTOM. "type" is read only when there is no
				// label, and must then be present.
				if(phoneNumber.has("label")) {
					values.put(Phone.LABEL, phoneNumber.getString("label"));
					values.put(Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
				} else {
					// The label is nulled explicitly so an update from a custom type to a standard
					// type clears the old label.
					values.putNull(Phone.LABEL);
					values.put(Phone.TYPE, unityToAndroidPhoneType(phoneNumber.getString("type")));
				}
				if (phoneNumber.has("id")) {
					cpoBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, isNew)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					// Restricting the update to this raw contact means an incoming id that belongs
					// to another contact matches no row and changes nothing. It is still removed
					// from dataIds, so it never causes a delete here.
					cpoBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
					ops.add(cpoBuilder.build());
					recMap.putPhone(phoneNumber.getString("uid"), phoneNumber.getString("id"));
				} else {
					cpoBuilder = ContentProviderOperation.newInsert(Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY)
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build());
					cpoBuilder.withValues(values);
					ops.add(cpoBuilder.build());
					// Inserted rows have no id until the batch runs, so "##ID##" marks the slot
					// that is later filled from the insert results.
					recMap.putPhone(phoneNumber.getString("uid"), "##ID##");
				}
			}
		}
		// Reconciliation: any stored phone row whose id was not named by an incoming entry is
		// deleted. If "phones" is absent, every stored phone row is deleted. For example, stored
		// rows {11, 12, 13} and incoming ids 11 and 13 plus one entry without an id give updates
		// to 11 and 13, one insert and a delete of 12.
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
		// Same reconciliation as for phones, applied to email rows.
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
		if(contact.has("emails")) {
			JSONArray emailAddrs = contact.getJSONArray("emails");
			for (int i=0;i<emailAddrs.length();i++) {
				JSONObject emailAddr = emailAddrs.getJSONObject(i);
				Long isNew = null;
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
		// Stored email rows not referenced by an incoming "id" are deleted, including all of them
		// when "emails" is absent.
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
				// "service" is required. When it maps to PROTOCOL_CUSTOM, the raw service string
				// is stored as the custom protocol. Otherwise the custom protocol is cleared.
				int serviceType = unityToAndroidIMServiceType(imAddr.getString("service"));
				values.put(Im.PROTOCOL, serviceType);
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
		// Stored IM rows not referenced by an incoming "id" are deleted.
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
				// Every address field missing from the JSON is written as null, so an update
				// clears values the incoming address no longer has.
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
		// Stored address rows not referenced by an incoming "id" are deleted.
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
			// The bound of 1 keeps only the first entry. Stored rows named by later entries stay
			// in dataIds and are deleted below.
			for (int i=0;i<1 && i<orgs.length();i++) {
				JSONObject org = orgs.getJSONObject(i);
				Long isNew = null;
				if (org.has("id")) {
					isNew = new Long(org.getString("id"));
					dataIds.remove(isNew);
				}
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				// Unlike addresses, absent organization fields are not nulled. An update keeps
				// their stored values.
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
		// Stored organization rows other than the one matched by the first entry are deleted.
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
		if(contact.has("notes")) {
			JSONArray notes = contact.getJSONArray("notes");
			// Notes carry no type or label, only "value".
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
		// Stored note rows not referenced by an incoming "id" are deleted.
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
			if(Config.D) Log.d("ContactModelV2", "updating nickname entries: "+nicks.toString());
			for (int i=0;i<nicks.length();i++) {
				JSONObject nick = nicks.getJSONObject(i);
				// Entries without "value" are skipped entirely. Their "id", if any, is never
				// removed from dataIds, so that stored row is deleted.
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
		// Stored nickname rows not referenced by a kept entry are deleted.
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
			if(Config.D) Log.d("ContactModelV2", "updating website entries: "+urls.toString());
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
		// Stored website rows not referenced by an incoming "id" are deleted.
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
		// updated, and an insert is queued when none exists.
		if (cursor!=null) {
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			// RAW_CONTACT_ID is set because the insert below targets Data.CONTENT_URI directly
			// rather than the raw contact's data directory.
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			// Name parts absent from the JSON are not nulled, so an update leaves them as stored.
			if (contact.has("last")) values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getString("last"));
			if (contact.has("first")) values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getString("first"));
			if (contact.has("middle")) values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getString("middle"));
			if (contact.has("prefix")) values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.getString("prefix"));
			if (contact.has("suffix")) values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.getString("suffix"));
			if (contact.has("lastpron")) values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.getString("lastpron"));
			if (contact.has("firstpron")) values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.getString("firstpron"));
			if (contact.has("middlepron")) values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contact.getString("middlepron"));
			if (cursor.moveToFirst()) {
				// Only the first stored name row is used. Any further name rows are left
				// untouched.
				Long structNameId = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID)));
				if (values.size()>0) {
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
				if (values.size()>0) {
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
		// Closed after the branches because the cursor is read inside them.
		cursor.close();
		
		
		
		//PHOTO
		cursor = cr.query(
				Uri.withAppendedPath(contactUri, RawContacts.Data.CONTENT_DIRECTORY),
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + "=?", 
				new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
				null);
		// Ends as the id of the last stored photo row, or 0 when there is none.
		Long isNew = (long) 0;
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				do {
					// Each pass overwrites the previous id, so with several photo rows only the
					// last one is updated or deleted.
					isNew = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID)));
				} while (cursor.moveToNext());
			}
		} else
			throw new UnityException("Photo record query failure.", false);
		cursor.close();
		if(contact.has("picture")) {
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			try {
				// Decoding failure is turned into a UnityException so the contact fails before any
				// write.
				values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, Base64.decode(contact.getString("picture")));
			} catch (IOException e) {
				throw new UnityException("base64 photo decoding failed.", false);
			}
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
			// Resetting to 0 stops the delete below once the photo has been written.
			isNew = (long) 0;
		}
		// Reached with a positive id only when "picture" is absent and a photo row exists, so the
		// stored photo is removed.
		if (isNew > 0) {
			ops.add(ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
							.build(), isNew
							))
							.build());
		}
		
		
		
		//apply update
		ContentProviderResult[] cpr;
		try {
			// This is the only write. Any exception from the provider is logged and rethrown as a
			// UnityException, so callers see a single failure type.
			cpr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("ContactModelV2", "modify contact failed: " + e.getMessage());
			e.printStackTrace();
			throw new UnityException("modify contact failed: "+e.getMessage(), false);
		}
		
		// Sized to all results, but only results carrying a URI (inserts) fill a slot, packed from
		// index 0 in batch order. For example, 6 results with 2 inserts fill slots 0 and 1 and
		// leave slots 2 to 5 null.
		String insertedRecordIds[] = new String[cpr.length];
		int i=0;
		// Updates and deletes return a count with a null URI, so only inserts contribute an id.
		for(ContentProviderResult r : cpr) {
			//content URI should have record id - get it and add to list
			if(r.uri != null) {
				Long id = ContentUris.parseId(r.uri);
				insertedRecordIds[i++] = id.toString();
			}
		}
		return recMap.generateIdMappedJsonResponse(insertedRecordIds);
	}

}
