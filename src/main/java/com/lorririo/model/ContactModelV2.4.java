package com.lorririo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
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
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.Base64;
import com.lorririo.test.Config;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts model that reads and writes the Android contacts provider through the shared
 * ContentResolver cr and turns raw-contact data rows into the JSON records used by the sync
 * protocol.
 */
public class ContactModelV2 implements ContactsModel {
  
	/**
	 * Every column read by getContact must be listed in its projection; a column left out gives
	 * index -1, and the optional fields below are then skipped.
	 */
	private final String[] RAW_CONTACTS_PROJECTION = {
			  RawContacts._ID,
			  RawContacts.CUSTOM_RINGTONE,
			  RawContacts.SEND_TO_VOICEMAIL,
			  RawContacts.STARRED,
			  RawContacts.TIMES_CONTACTED
			};
	
	private final String[] STRUCTURED_NAME_PROJECTION = {
			StructuredName._ID,
			StructuredName.RAW_CONTACT_ID, 
			StructuredName.DISPLAY_NAME, 
			StructuredName.FAMILY_NAME, 
			StructuredName.GIVEN_NAME, 
			StructuredName.MIDDLE_NAME, 
			StructuredName.PREFIX, 
			StructuredName.SUFFIX,
			StructuredName.PHONETIC_FAMILY_NAME,
			StructuredName.PHONETIC_GIVEN_NAME,
			StructuredName.PHONETIC_MIDDLE_NAME
	};
	
	private final String[] PHONES_PROJECTION = {
			Phone._ID, 
			Phone.RAW_CONTACT_ID,
			Phone.NUMBER, 
			Phone.TYPE, 
			Phone.LABEL
			};

	private final String[] EMAIL_PROJECTION = {
			Email._ID, 
			Email.RAW_CONTACT_ID,
			Email.DATA, 
			Email.TYPE, 
			Email.LABEL
			}; 

	private final String[] STRUCTURED_POSTAL_PROJECTION = new String[] { 
			StructuredPostal._ID, 
			StructuredPostal.RAW_CONTACT_ID,
			StructuredPostal.FORMATTED_ADDRESS, 
			StructuredPostal.TYPE, 
			StructuredPostal.LABEL, 
			StructuredPostal.STREET,
			StructuredPostal.POBOX,
			StructuredPostal.NEIGHBORHOOD,
			StructuredPostal.CITY, 
			StructuredPostal.REGION, 
			StructuredPostal.POSTCODE, 
			StructuredPostal.COUNTRY
		};

	private final String[] IM_PROJECTION = {
		    Im._ID, 
		    Im.RAW_CONTACT_ID,
		    Im.PROTOCOL, 
		    Im.CUSTOM_PROTOCOL, 
		    Im.DATA, 
		    Im.TYPE, 
		    Im.LABEL
	    };
	private final String[] ORGANIZATION_PROJECTION = {
			Organization._ID, 
			Organization.RAW_CONTACT_ID, 
			Organization.COMPANY, 
			Organization.TITLE, 
			Organization.DEPARTMENT, 
			Organization.OFFICE_LOCATION,
			Organization.JOB_DESCRIPTION,
			Organization.PHONETIC_NAME,
			Organization.SYMBOL,
			Organization.TYPE, 
			Organization.LABEL 
		};
	
	private final String[] NOTE_PROJECTION = {
			Note._ID, 
			Note.RAW_CONTACT_ID,
			Note.NOTE, 
		};

	private final String[] NICKNAME_PROJECTION = {
			Nickname._ID, 
			Nickname.RAW_CONTACT_ID,
			Nickname.NAME, 
			Nickname.TYPE, 
			Nickname.LABEL
			}; 

	private final String[] WEBSITE_PROJECTION = {
			Website._ID, 
			Website.RAW_CONTACT_ID,
			Website.URL, 
			Website.TYPE, 
			Website.LABEL
			}; 

	/**
	 * Only the first photo row is read, so a raw contact with several photo rows sends just one.
	 */
	private final String[] PHOTO_PROJECTION = {
			Photo._ID, 
			Photo.PHOTO,
		};
	
	/**
	 * Every query reassigns the shared cursor field, so each cursor is closed before the next
	 * query replaces it.
	 */
	private ContentResolver cr = null;
	private Cursor cursor = null;

	/**
	 * Replaces a group's fields and its whole member list with the request's. The group update and
	 * the old-membership deletes are applied before any insert, so the new members are never
	 * removed by the deletes. Work goes in batches of at most 300 operations. If a later batch
	 * fails, the earlier batches stay applied and the group is left partly updated.
	 */
	@Override
	public String modifyGroup(String userGroupID, JSONObject g) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V) Log.v("ContactModelV2", "modifyGroup START: " + g.toString());
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	ContentProviderOperation.Builder build;
    	ContentValues values = new ContentValues();
    	
    	// First update the base group values
    	
		values.clear();
		// With no sync account set, the group's account columns are written as null rather than
		// left as they were.
		if (SyncAccount.sContactAccount!= null) {
        	values.put(ContactsContract.Groups.ACCOUNT_TYPE, SyncAccount.sContactAccount.type);
        	values.put(ContactsContract.Groups.ACCOUNT_NAME, SyncAccount.sContactAccount.name);
		  } else {
        	values.putNull(ContactsContract.Groups.ACCOUNT_TYPE);
        	values.putNull(ContactsContract.Groups.ACCOUNT_NAME);
		   }
		
        
        // A key missing from the request clears that column instead of keeping its old value.
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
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
	     // The CALLER_IS_SYNCADAPTER flag marks the change as coming from the sync adapter, so the
	     // provider does not flag it to be synced back.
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
		
		// A set, so a membership row id seen more than once is handled only once.
		HashSet<Long> idSet = new HashSet<Long>();

		long id;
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
			// A null cursor aborts before any batch is applied, so the group update queued above
			// is never written.
			throw new UnityException("Group membership record query failure.", false);
		}
		
		Iterator<Long> it = idSet.iterator();	    	
    	Long delRecordID;
		while(it.hasNext()) {
			delRecordID = it.next();

			// delete the record as the sync adapter
		    cr.delete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, delRecordID).
		    		  buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build(), null, null);
			
			// Now set up a delete operation and add to our batch list
			Uri eUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, delRecordID);
			build = ContentProviderOperation.newDelete(eUri.buildUpon()
			               .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
			               .build());

			operations.add(build.build());
         		
            // The flush runs when the list holds exactly 300 operations. The first flush also
            // carries the group update, so it holds 1 update and 299 deletes. Each later flush
            // holds 300 deletes.
            if((operations.size() % 300) == 0){
                try {
                    cr.applyBatch(ContactsContract.AUTHORITY, operations);
                } catch (Exception e) {
                	Log.e("ContactModelV2", "modify group failed: " + e.getMessage());
                	e.printStackTrace();
    			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
                }
                // Cleared only after a successful apply. A failed batch throws, and the rest of
                // the method does not run.
                operations.clear();
            }
		}

	    // if there are any left to apply, do them now
	    if(operations.size() > 0){
	        try {
	            cr.applyBatch(ContactsContract.AUTHORITY, operations);
	        } catch (Exception e) {
	        	Log.e("ContactModelV2", "modify group failed: " + e.getMessage());
	        	e.printStackTrace();
			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
	        }
	        operations.clear();
	    }

	    // With no "members" key, or an empty array, the group ends with no members.
	    if (g.has("members")) {
			// These are the group record's member list
			JSONArray ary = g.getJSONArray("members");
            if (Config.D) Log.d("ContactModelV2", "adding group members: " + ary.toString());

	    	// Add each member individually
	    	for (int i=0; i<ary.length(); i++) {
	    		values.clear();
	    		values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE); 
	    		// Each entry is taken as a raw contact id as it stands, with no check that the
	    		// contact exists. An unknown id makes the whole batch holding it fail.
	    		values.put(ContactsContract.Data.RAW_CONTACT_ID, ary.getString(i)); 
	   		    values.put(ContactsContract.Data.DATA1, userGroupID);

			     // Now set up the insert operation
			    build = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon()
				                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				                .build());
				build.withValues(values);
					
				operations.add(build.build());
		         		
	            // The count restarts from zero after the last flush, so each insert batch holds up
	            // to 300 rows.
	            if((operations.size() % 300) == 0){
	                try {
	                    cr.applyBatch(ContactsContract.AUTHORITY, operations);
	                } catch (Exception e) {
	                	Log.e("ContactModelV2", "modify group failed: " + e.getMessage());
	                	e.printStackTrace();
	    			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
	                }
	                operations.clear();
	            }
	    	}
	    }
			
	    // if there are any left to apply, do them now
	    if(operations.size() > 0){
	        try {
	            cr.applyBatch(ContactsContract.AUTHORITY, operations);
	        } catch (Exception e) {
	        	Log.e("ContactModelV2", "modify group failed: " + e.getMessage());
	        	e.printStackTrace();
			    throw new UnityException("modify group failed: " +  e.getMessage(), false);
	        }
	    }
			
		// Success is reported with an empty result string. Failures are only reported by
		// exceptions.
		return "{ \"result\": \"\"}";
	}

	/**
	 * Builds the JSON record for one raw contact: {"result":{"record":{...}}}, with "of" set to
	 * "contact". An id with no matching rows still returns a record holding just "id" and "of".
	 * Each kind of data row is read with its own query, and a null cursor from any of them throws
	 * UnityException.
	 */
	@Override
	public String getContact(String contactID) throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V) Log.v("ContactModelV2", "getContact id: " + contactID);
		JSONObject c2 = new JSONObject();
		c2.put("id", contactID);

		cursor = cr.query(
				RawContacts.CONTENT_URI,
				RAW_CONTACTS_PROJECTION, 
				limitToOurAccount(RawContacts._ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contactID))), 
				null, 
				null);

		if (cursor == null) {
			throw new UnityException("Phone record query failure.", false);
		}

		// Values from the raw contact row are sent as strings, flags and counts included, and a
		// field is left out when its column index is -1.
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(RawContacts.CUSTOM_RINGTONE);
			if(index >= 0) {
				c2.put("custom_ringtone", cursor.getString(index));
			}
			index = cursor.getColumnIndex(RawContacts.SEND_TO_VOICEMAIL);
			if(index >= 0) {
				c2.put("send_to_voicemail", cursor.getString(index));
			}
			// LAST_TIME_CONTACTED is not in RAW_CONTACTS_PROJECTION, so getColumnIndex returns -1
			// and this field is skipped.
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
		// Only the first structured-name row is used. Null name parts are passed to put as null,
		// and JSONObject then drops the key.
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
			
		cursor = cr.query(
                Data.CONTENT_URI,
                PHONES_PROJECTION,
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactID,  Phone.CONTENT_ITEM_TYPE},
                null);
			
		if (cursor == null) {
			throw new UnityException("Phone record query failure.", false);
		}			
		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			int t;

			do {
				o = new JSONObject();
				// Type 0 is the provider's custom type, and only then is the free-text label sent.
				// A null label is left out.
				t = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));

				o.put("value", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
				// A type with no protocol counterpart is handled by the mapping helper, not here.
				o.put("type", androidToUnityPhoneType(t));
				if (t == 0) {
					String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					if (label != null)
						o.put("label", label);					
				}
				// The data row's own _id is sent so the client can address this single phone row
				// later.
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
					
				ary.put(o);
				if (Config.V) Log.v("ContactModelV2", "getContact processing phone..." + o.toString());
			} while (cursor.moveToNext());
			c2.put("phones", ary);
		}						
		cursor.close();
			
		cursor = cr.query(
				Data.CONTENT_URI,
				EMAIL_PROJECTION,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactID,  Email.CONTENT_ITEM_TYPE},
				null);
			
		if (cursor == null) {
			throw new UnityException("Email record query failure.", false);
		}			
					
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
				if (Config.V) Log.v("ContactModelV2", "getContact processing email address..." + o.toString());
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
					
				// The protocol number and the custom protocol name are both passed on, because a
				// custom protocol is known only by its name.
				scp = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
				ucp = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));

				o.put("service", androidToUnityIMServiceType(scp, ucp));
						
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));
				ary.put(o);
				if (Config.V) Log.v("ContactModelV2", "getContact processing im address..." + o.toString());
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

		if (cursor.moveToFirst()) {
			int t;
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			do {
				o = new JSONObject();
				t = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
				// Every address part is put even when null, and JSONObject drops null values. An
				// address with only a formatted string sends just "address", "type" and "id".
				o.put("address", cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)));
				o.put("street", cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET)));
				o.put("pobox", cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX)));
				o.put("neighborhood", cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD)));
				o.put("city", cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY)));
				o.put("state", cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION)));
				o.put("zip", cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE)));
				o.put("country", cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY)));
				o.put("type", androidToUnityAddressType(t));
				if (t == 0) {
					String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
					if (label != null)
						o.put("label", label);						
				}
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));		
				ary.put(o);
				if (Config.V) Log.v("ContactModelV2", "getContact processing postal address..." + o.toString());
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

		if (cursor.moveToFirst()) {
			int t;
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			
			do {
				o = new JSONObject();
				// Only company, title, department and office are sent. Job description, phonetic
				// name and symbol are queried but not put in the record.
				t = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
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
				if (Config.V) Log.v("ContactModelV2", "getContact processing organization record..." + o.toString());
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

		if (cursor.moveToFirst()) {
			JSONArray ary = new JSONArray();
			JSONObject o = null;
			
			do {
				o = new JSONObject();
				// Each note row becomes its own array entry with its row id, so a contact with
				// several notes keeps them apart.
				o.put("value", cursor.getString(cursor.getColumnIndex(Note.NOTE)));
				o.put("id", cursor.getString(cursor.getColumnIndex(Data._ID)));		

				ary.put(o);
				if (Config.V) Log.v("ContactModelV2", "getContact processing note record..." + o.toString());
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
				if (Config.V) Log.v("ContactModelV2", "getContact processing nickname..." + o.toString());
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
				if (Config.V) Log.v("ContactModelV2", "getContact processing url..." + o.toString());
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

		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(Photo.PHOTO);
			
			// The first photo blob is sent Base64-encoded. A null blob leaves "picture" out.
			byte[] picture = cursor.getBlob(index);
			if (picture != null)
				c2.put("picture", Base64.encodeBytes(picture));
		}
		cursor.close();

		JSONObject reply = new JSONObject();
		JSONObject result = new JSONObject();
		// "of" marks the record kind for the receiver. It is added after all the data so it cannot
		// be overwritten by a field above.
		c2.put("of", "contact");
		result.put("record", c2);
		reply.put("result", result);
		return reply.toString();
	}
}
