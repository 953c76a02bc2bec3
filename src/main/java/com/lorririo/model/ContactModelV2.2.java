package com.lorririo.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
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
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.Base64;
import com.lorririo.test.Config;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes Unity JSON contacts and groups into ContactsContract through ContentProviderOperation
 * batches.
 */
public class ContactModelV2 implements ContactsModel {
	private ContentResolver cr;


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
		if (Config.V)
			Log.v("ContactModelV2", "addContact START: " + contact.toString());

		// maps unity IDs to the android IDs of the inserted rows
		UnityContactIdMap recMap = new UnityContactIdMap();

		// batch of ContentProviderOperation
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// generic value container
		ContentValues values = new ContentValues();


		// add base contact record
		values.clear();

		// While aggregation is suspended, the provider does not join this raw contact with others.
		values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED);

		// For contacts specific to this account then include account info.
		if (SyncAccount.sContactAccount != null) {
			values.put(RawContacts.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
			values.put(RawContacts.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		}
		else {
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

		// Marking the caller as a sync adapter lets the provider treat these writes as coming from
		// the sync itself rather than from a user edit.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
		builder.withValues(values);
		ops.add(builder.build());

		// Map entries are put in the same order their operations are added to ops. Idlist below is
		// filled in batch order, so this order must not change. Name and photo rows get no map
		// entry and are added last, after all mapped rows.
		recMap.putRecord(contact.getString("uid"), "##ID##");

		int count; // for counting array indices

		/* JOB: add phones */
		if (contact.has("phones")) {
			JSONArray contactPhones = contact.getJSONArray("phones");

			for (int count2 = 0; count2 < contactPhones.length(); count2++) {
				// Each entry needs "value" and "uid", or getString throws. Nothing has been
				// written yet at that point, because applyBatch runs only after all operations are
				// built.
				JSONObject each = contactPhones.getJSONObject(count2);

				// The same ContentValues is reused for every row. Clearing it keeps keys from the
				// previous row out of this one.
				values.clear();
				values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, each.getString("value"));
				// A label forces TYPE_CUSTOM. Without one, "type" must be present, or getString
				// throws JSONException.
				if (each.has("label")) {
					values.put(Phone.LABEL, each.getString("label"));
					values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
				} else {
					values.putNull(Phone.LABEL);
					values.put(Phone.TYPE, unityToAndroidPhoneType(each.getString("type")));
				}

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				// Index 0 is the raw contact insert, so this row gets that new raw contact's id
				// when the batch runs. The raw contact operation must stay first in ops, or every
				// data row attaches to the wrong row.
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValues(values);
				ops.add(builder.build());

				// set record map for this object
				recMap.putPhone(each.getString("uid"), "##ID##");
			}
		}

		/* JOB: add email address(es) */
		if (contact.has("emails")) {
			JSONArray contactEmails = contact.getJSONArray("emails");

			for (int count2 = 0; count2 < contactEmails.length(); count2++) {
				JSONObject each = contactEmails.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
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
			JSONArray contactIMs = contact.getJSONArray("IMs");

			for (int count2 = 0; count2 < contactIMs.length(); count2++) {
				JSONObject each = contactIMs.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				values.put(Im.DATA, each.getString("user"));
				// The raw service string is kept as CUSTOM_PROTOCOL only when it maps to
				// PROTOCOL_CUSTOM.
				int imType = unityToAndroidIMServiceType(each.getString("service"));
				values.put(Im.PROTOCOL, imType);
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
			JSONArray contactAddrs = contact.getJSONArray("addresses");

			for (int count2 = 0; count2 < contactAddrs.length(); count2++) {
				JSONObject each = contactAddrs.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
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
			JSONArray contactJobs = contact.getJSONArray("organizations");

			for (int count2 = 0; count2 < contactJobs.length(); count2++) {
				JSONObject each = contactJobs.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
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
			JSONArray contactNotes = contact.getJSONArray("notes");

			for (int count2 = 0; count2 < contactNotes.length(); count2++) {
				JSONObject each = contactNotes.getJSONObject(count2);

				values.clear();
				values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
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

				// Nicknames without a value get neither a row nor a map entry, so ops and recMap
				// stay in step.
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

		// Checked before MIMETYPE is added; otherwise size would never be 0. No name row is
		// inserted when no name field is given.
		if (values.size() > 0) {
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValues(values);
			ops.add(builder.build());
		}

		/* JOB: add photo if exists */
		if (contact.has("picture")) {
			values.clear();
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			// A decoding failure throws before applyBatch, so no part of the contact is written.
			try {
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
			// All operations go in one batch. Any failure, including a constraint error, is
			// rethrown as UnityException.
			crr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("ContactModelV2", "add contact failed: " + e.getMessage());
			e.printStackTrace();
			throw new UnityException("add contact failed: " + e.getMessage(), false);
		}

		// Sized to the full batch, including the name and photo results.
		String[] idList = new String[crr.length];
		count = 0;
		for (ContentProviderResult cpr : crr) {
			// A result without a uri is skipped and count is not advanced. Later ids then move up
			// one slot, and the unused slots at the end of idList stay null.
			if (cpr.uri != null) {
				Long newId = ContentUris.parseId(cpr.uri);
				idList[count++] = newId.toString();
			}
		}

		return recMap.generateIdMappedJsonResponse(idList);
	}
	
	

	@Override
	public String addGroup(JSONObject group) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v("ContactModelV2", "addGroup START: " + group.toString());

		// batch of ContentProviderOperation
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// generic value container
		ContentValues values = new ContentValues();

		// add base group record
		values.clear();

		// For contacts specific to this account then include account info.
		if (SyncAccount.sContactAccount != null) {
			values.put(Groups.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
			values.put(Groups.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		}
		else {
			values.putNull(Groups.ACCOUNT_TYPE);
			values.putNull(Groups.ACCOUNT_NAME);
		}

		// The group is created visible.
		values.put(Groups.GROUP_VISIBLE, 1);

		// name
		if (group.has("name"))
			values.put(Groups.TITLE, group.getString("name"));
		// notes
		if (group.has("notes"))
			values.put(Groups.NOTES, group.getString("notes"));
		// members (added later)

		values.putNull(Groups.SYSTEM_ID);

		// The group is applied in its own batch before any members. Member rows use the group's
		// real row id (gid) rather than a back reference.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
		builder.withValues(values);
		ops.add(builder.build());

		ContentProviderResult[] crr;
		try {
			crr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("ContactModelV2", "add group failed: " + e.getMessage());
			e.printStackTrace();
			throw new UnityException("add group failed: " + e.getMessage(), false);
		}

		ops.clear();
		JSONObject result = new JSONObject();
		JSONObject idRes = new JSONObject();

		// grab group id for member list
		Long gid = ContentUris.parseId(crr[0].uri);
		// The response is {"result":{"id":"<group id>"}}.
		idRes.put("id", gid.toString());
		result.put("result", idRes);

		// now add the group members if they exist
		if (group.has("members")) {
			JSONArray members = group.getJSONArray("members");
			if (Config.D)
				Log.d("ContactModelV2", "adding group members: " + members.toString());

			// position == index in the members array
			for (int position = 0; position < members.length(); position++) {
				String member = members.getString(position);

				values.clear();
				values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				// Each member string is used directly as a raw contact id.
				values.put(GroupMembership.RAW_CONTACT_ID, member);
				values.put(GroupMembership.GROUP_ROW_ID, gid);

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build());
				builder.withValues(values);
				ops.add(builder.build());

				// insert every so often in 'bulk'
				int maxIndices = 300;
				// The first batch holds only position 0, and later batches hold 300 members. With
				// 5 members that is a batch of 1 here and 4 in the final flush. With 301 members
				// it is 1, then 300 at position 300, and nothing is left. Each batch is applied on
				// its own, so a failure leaves the group and any earlier members in place.
				if (position % maxIndices == 0) {
					try {
						cr.applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (Exception e) {
						Log.e("ContactModelV2", "add group members failed: " + e.getMessage());
						e.printStackTrace();
						throw new UnityException("adding group members failed: " + e.getMessage(), false);
					}
					if (Config.D)
						Log.d("ContactModelV2", "inserted " + ops.size() + " group members.");
					ops.clear();
				}
			}
		}

		// Ops was cleared after the group insert, so this is empty when there are no members or
		// when the last position fell on a batch boundary.
		if (!ops.isEmpty()) {
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				Log.e("ContactModelV2", "add group failed: " + e.getMessage());
				e.printStackTrace();
				throw new UnityException("adding group members failed: " + e.getMessage(), false);
			}
			if (Config.D)
				Log.d("ContactModelV2", "inserted " + ops.size() + " group members.");
		}

		// return the new group id
		return result.toString();
	}
}
