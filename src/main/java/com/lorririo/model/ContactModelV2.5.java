package com.lorririo.model;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactModelV2 implements ContactsModel
{
	/**
	 * Only _ID, TITLE and NOTES are read back; getColumnIndex below depends on these names being
	 * in the projection.
	 */
	private final String GROUPS_PROJECTION[] = {BaseColumns._ID, Groups.TITLE, Groups.NOTES, Groups.SYSTEM_ID};

	private final String GROUP_MEMBERS_PROJECTION[] = {BaseColumns._ID, GroupMembership.GROUP_ROW_ID, GroupMembership.RAW_CONTACT_ID};

	private Cursor cursor;

	private ContentResolver cr;
	
	/**
	 * Builds {"result":{"record":{"id":..,"name":..,"notes":..,"members":[..],"of":"group"}}}. For
	 * a group 7 with raw contacts 12 and 15 the members array is ["12","15"]. If no row matches in
	 * our account, the record still comes back, without name and notes.
	 */
	@Override
	public String getGroup(String groupId) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v("ContactModelV2", "getGroup id: " + groupId);
		JSONObject group = new JSONObject();
		group.put("id", groupId);
		// Query the group title
		try
		{
			// The id is trimmed before parsing, so " 7" is accepted. A non-numeric id or a query
			// error both surface as the same UnityException.
			long gId = Long.parseLong(groupId.trim());
			cursor = cr.query(Groups.CONTENT_URI,
					GROUPS_PROJECTION,
					limitToOurAccount(BaseColumns._ID + "=" + gId),
					null,
					null);
		} catch (NumberFormatException e)
		{
			throw new UnityException("Invalid record identifier", false);
		} catch (SQLiteException e)
		{
			throw new UnityException("Invalid record identifier", false);
		}
		if (cursor == null)
		{
			throw new UnityException("Group not found.", false);
		}
		if (cursor.moveToFirst())
		{
			group.put("name", cursor.getString(cursor.getColumnIndex(Groups.TITLE)));
			group.put("notes", cursor.getString(cursor.getColumnIndex(Groups.NOTES)));
		}
		// The shared cursor field is closed here and reassigned by the membership query, so the
		// two queries must stay in this order.
		cursor.close();

		// Query group members
		cursor = cr.query(Data.CONTENT_URI, GROUP_MEMBERS_PROJECTION, GroupMembership.GROUP_ROW_ID + "=?",
				new String[] {groupId},
				null);
		if (cursor == null)
		{
			throw new UnityException("Group membership query failure.", false);
		}
		JSONArray members = new JSONArray();
		// An empty cursor yields an empty members array rather than an error.
		if (cursor.moveToFirst())
		{
			do
			{
				String personId = cursor.getString(cursor.getColumnIndex(GroupMembership.RAW_CONTACT_ID));
				members.put(personId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		group.put("members", members);
		JSONObject result = new JSONObject();
		JSONObject record = new JSONObject();
		group.put("of", "group");
		record.put("record", group);
		result.put("result", record);
		return result.toString();
	}
	
	/**
	 * With CALLER_IS_SYNCADAPTER the provider removes the raw contact outright instead of flagging
	 * it DELETED for a later sync. The id is not trimmed, so surrounding spaces raise "Invalid
	 * contact id". An unknown id deletes 0 rows and still returns an empty result.
	 */
	@Override
	public String deleteContact(String contactId) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v("ContactModelV2", "deleteContact id: " + contactId);
		Long cId = Long.valueOf(0);
		try
		{
			cId = Long.parseLong(contactId);
		}
		catch (NumberFormatException e)
		{
			throw new UnityException("Invalid contact id", false);
		}
		Uri personUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cId);
		int rows_deleted = 0;
		rows_deleted = cr.delete(personUri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				.build(), null, null);
		if (Config.V) Log.v("ContactModelV2", "deleteContact removed " + rows_deleted + " contacts.");
		return "{ \"result\": \"\"}";
	}

	/**
	 * Same as deleteContact, but for a group row. An unknown id still returns an empty result.
	 */
	@Override
	public String deleteGroup(String groupId) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v("ContactModelV2", "deleteGroup id: " + groupId);

		Uri groupUri = null;
		try
		{
			groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, Long.parseLong(groupId));
		}
		catch (NumberFormatException e)
		{
			throw new UnityException("Can't delete group, group id not a number", false);
		}
		int rows_deleted = 0;
		rows_deleted = cr.delete(groupUri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
				.build(), null, null);
		if (Config.V) Log.v("ContactModelV2", "deleteGroup removed " + rows_deleted + " group(s).");
		return "{ \"result\": \"\"}";
	}
	
	/**
	 * recordType 0 purges contacts, 1 purges groups, and any other value does nothing. An
	 * IllegalArgumentException from the provider ends the purge silently.
	 */
	@Override // ContactsModel
	public void cleanAndPurge(String cookie, int recordType)
	{
		if (Config.D) Log.e("ContactModelV2", "Purge: " + recordType);
		try {
		ContentValues values = new ContentValues();
		int rows_deleted = 0;
		switch (recordType)
		{
			case 0:// contact
				// The delete must run before the dirty flags are cleared. Otherwise rows marked
				// DELETED would lose DIRTY=1 and never match this filter again.
				rows_deleted = cr.delete(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						limitToOurAccount(RawContacts.DIRTY + "=1 AND " + RawContacts.DELETED + "=1"),
						null);
				if (Config.D) Log.d("ContactModelV2", "Purge: purged " + rows_deleted + " contacts");
				// Clearing DIRTY under CALLER_IS_SYNCADAPTER keeps the provider from re-marking
				// the rows as changed.
				values.put(RawContacts.DIRTY, Integer.valueOf(0));
				cr.update(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						values,
						limitToOurAccount(RawContacts.DIRTY + "=1"),
						null);
				if (Config.D) Log.d("ContactModelV2", "Purge: cleared dirty contact flags");
				break;
			case 1:// group
				rows_deleted = cr.delete(Groups.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						limitToOurAccount(Groups.DIRTY + "=1 AND " + Groups.DELETED + "=1"),
						null);

				if (Config.D) Log.d("ContactModelV2", "Purge: purged " + rows_deleted + " groups");
				values.put(Groups.DIRTY, Integer.valueOf(0));
				cr.update(Groups.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")
						.build(),
						values,
						limitToOurAccount(Groups.DIRTY + "=1"),
						null);

				if (Config.D) Log.d("ContactModelV2", "Purge: cleared dirty group flags");
				break;
			default:
				break;
		}
		}catch(IllegalArgumentException e) {
			
		}
	}
	
	/**
	 * The values follow the Phone.TYPE_* constants listed above. An unrecognised name gives 0,
	 * which is the custom type, and a null name throws NullPointerException.
	 */
	private int unityToAndroidPhoneType(String s)
	{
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
	 * Unlike the other mappers this one ignores case ("Skype" matches). An unknown service gives
	 * -1, the custom-protocol value.
	 */
	private int unityToAndroidIMServiceType(String s)
	{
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
	 * "home_page" is the only key without the url_ prefix, and androidToUnityURLType returns the
	 * same spelling.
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
	 * Type 0 (custom) and unknown numbers both come back as "other", which maps to 7 on the return
	 * trip. So a custom phone type is not preserved.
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
	 * For -1 the caller's custom label is returned as the service name; any other unknown number
	 * gives an empty string.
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
		case -1://custom use the custom label
			retval=label;
			break;
		default:
			break;
		}
		return retval;
	}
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
	
	/**
	 * Every path returns true. Failures are only printed, and a missing account, group or member
	 * list makes the method a no-op.
	 */
	@Override
	public Boolean moveContactsToMSAccount() {
		
		if (Config.V) Log.v("ContactModelV2", "moveContactsToMSAccount START");
		
		MissingSyncApp.appendLog("Preparing contacts start at " + Utility.getCurrentSystemTime()); 		
		Boolean bRetVal = true;
		
		JSONArray deviceGroupMembers = null;
        if (SyncAccount.sContactAccount != null)
        {   
        	// Only the first non-deleted Google "My Contacts" group is used, even if several
        	// Google accounts have one.
        	Cursor group_cursor = cr.query(Groups.CONTENT_URI,
                    new String[] {Groups._ID, Groups.ACCOUNT_NAME, Groups.TITLE},
                    Groups.DELETED + "=0 AND " + "("+Groups.ACCOUNT_TYPE + "='com.google' AND " + Groups.TITLE+"='My Contacts')" ,
                    null,
                    null);   
        	if (group_cursor!=null) {
        		if (group_cursor.moveToFirst())
        		{
        			int groupIdColumn = group_cursor.getColumnIndex(Groups._ID);
        			String groupIdStr = group_cursor.getString(groupIdColumn);        			
        			try {
        				// The parse below needs the result.record.members shape. Any mismatch
        				// throws JSONException, which leaves deviceGroupMembers null so no contact
        				// is processed.
        				String contactGroupIdStr = getGroupWithFakeUid(groupIdStr);
						if (Config.D) Log.d("ContactModelV2", "Contact group string:"+contactGroupIdStr);
						JSONObject tempJson = new JSONObject(contactGroupIdStr); // the json text
						JSONObject resultJson = tempJson.getJSONObject("result");
						JSONObject groupJson = resultJson.getJSONObject("record");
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
  
    		// All non-deleted Google raw contacts are scanned, but only those listed in the group
    		// above are acted on.
    		Cursor mover_cursor = cr.query(RawContacts.CONTENT_URI,
    				new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
    				RawContacts.DELETED + "=0 AND " + RawContacts.ACCOUNT_TYPE + "='com.google'",
    				null,
    				null);   
    		if (mover_cursor!=null) {
    			int accountNameColumn = mover_cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
    			int idColumn = mover_cursor.getColumnIndex(RawContacts._ID);
    			int nCount = 0;
    			// Skips the whole move when the group had no members or its lookup failed.
    			if (mover_cursor.moveToFirst() && deviceGroupMembers!=null && deviceGroupMembers.length()>0) {
        			MissingSyncApp.appendLog("Total number of contacts= " + Integer.toString(deviceGroupMembers.length()));
	                String groupMemberStr = deviceGroupMembers.toString();
	    			do {    
	    				
	    				// Membership is tested against the text of the serialized members array,
	    				// not element by element.
	    				if (!groupMemberStr.contains(mover_cursor.getString(idColumn))) {
	    					//If this is not a My Contact
	    				} else {
	    					nCount+=1;
	    					// nCount counts group members seen so far, including ones already in
	    					// our account. The total shown is the member count, not the cursor row
	    					// count.
	    					MissingSyncApp.up.setStatus(MissingSyncApp.resources.getText(R.string.preparing_contacts).toString()+" "+Integer.toString(nCount)+MissingSyncApp.resources.getText(R.string.preparing_contacts2).toString()+Integer.toString(deviceGroupMembers.length())+MissingSyncApp.resources.getText(R.string.preparing_contacts3).toString());
	    					String accountName = mover_cursor.getString(accountNameColumn);
	    					if (Config.D) Log.d("ContactModelV2", "AccountName:"+accountName);
		    				// Contacts with no account name, or already in our account
		    				// (case-insensitive match), are left untouched.
		    				if ((accountName!=null) && (!accountName.equalsIgnoreCase(SyncAccount.sContactAccount.name))) {
			    				String msContactID = "";
			    				try {
									msContactID = checkContact(mover_cursor.getString(idColumn));
								} catch (SQLiteConstraintException e1) {
									e1.printStackTrace();
								} catch (JSONException e1) {
									e1.printStackTrace();
								} catch (UnityException e1) {
									e1.printStackTrace();
								}						
			    				if (Config.D) Log.d("ContactModelV2", "msContactID:"+msContactID);
								//If the contact is in the MS account then merge.
			    				if (msContactID != null && msContactID != ""){ 
									if (Config.D) Log.d("ContactModelV2", "Contact found in M/S account: checking to see if merge is needed "+msContactID);
				    				try {
										JSONObject contact = mergeContact(mover_cursor.getString(idColumn), msContactID);

										// A null merge result means nothing is written back, and
										// the contact is not marked dirty.
										if(contact != null) {
											modifyContact(msContactID, contact);
											ContentValues values = new ContentValues();
											// Updates made as the sync adapter do not set DIRTY by
											// themselves, so it is set here to have the contact
											// picked up by the next sync. The filter restricts it
											// to our account.
											values.put(RawContacts.DIRTY, Integer.valueOf(1));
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
									try {
										String contactStr = getContactWithFakeUid(mover_contact_id);
										if (Config.D) Log.d("ContactModelV2", "Contact string:"+contactStr);
										JSONObject tempJson = new JSONObject(contactStr); // the json text
										JSONObject resultJson = tempJson.getJSONObject("result");
										JSONObject contactJson = resultJson.getJSONObject("record");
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
    			mover_cursor.close();
    		}
    	}       	
    	MissingSyncApp.appendLog("Preparing contacts finished at " + Utility.getCurrentSystemTime());
		return bRetVal;
	}
}
