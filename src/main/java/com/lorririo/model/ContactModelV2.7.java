package com.lorririo.model;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;
import android.util.Log;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.test.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact and group access through ContactsContract, exchanged as JSON strings shaped
 * {"result":{"record":{...}}}.
 */
public class ContactModelV2 implements ContactsModel {
	private Cursor cursor;
	/**
	 * TITLE and NOTES must stay in this projection, because getGroupWithFakeUid looks them up by
	 * column name.
	 */
	private final String[] GROUPS_PROJECTION = new String[] {
		ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.NOTES, ContactsContract.Groups.SYSTEM_ID
	};
	private final String[] GROUP_MEMBERS_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.GroupMembership._ID,
		ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
		ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
	};
	private ContentResolver cr;
	
	/**
	 * Copies the entries of the source contact that the target contact lacks into the target contact.
	 * Returns the merged target record, or null if nothing was added.
	 */
	private JSONObject mergeContact(String contactId1, String contactId2) throws SQLiteConstraintException, JSONException, UnityException
	{
		if (Config.V)
		{
	        Log.v("ContactModelV2",
	                new StringBuilder("mergeContact ")
	                .append(" - sourceContactId: ").append(contactId1)
	                .append(" targetContactId:").append(contactId2).toString());
		}
			
		JSONObject retContact = null;
		// Ids equal apart from case mean the contact would merge into itself, so nothing is
		// returned.
		if (contactId1.equalsIgnoreCase(contactId2) == true)
		{
			return null;
		}
		else
		{
			Boolean bInfoAdded = false;
			// With an empty id nothing is read and bInfoAdded stays false, so the method returns
			// null.
			if ((contactId1 != null) && (contactId1.length() > 0) &&
				(contactId2 != null) && (contactId2.length() > 0))
			{
				String contactStr = this.getContactWithFakeUid(contactId1);
				if (Config.D) Log.d("ContactModelV2","source contact string:" + contactStr);
				JSONObject  tempJson = new JSONObject(contactStr);
				JSONObject resultJson = tempJson.getJSONObject("result");
				JSONObject srcContactJson = resultJson.getJSONObject("record");
				
				// retContact is the target's own record object, so every array below is edited in
				// place and the target's existing fields and ids are kept.
				contactStr = this.getContactWithFakeUid(contactId2);
				if (Config.D)
					Log.d("ContactModelV2","target contact string:" + contactStr);
				
				JSONObject  tempJson1 = new JSONObject(contactStr);
				resultJson = tempJson1.getJSONObject("result");
				retContact = resultJson.getJSONObject("record");		
				if (srcContactJson.has("phones") == true)
				{
					JSONArray srcPhonearr = srcContactJson.getJSONArray("phones");
					JSONArray phonearr = null;
					if (retContact.has("phones") == false)
						phonearr = new JSONArray();
					else
						phonearr = retContact.getJSONArray("phones");
					// Each source phone is checked against phonearr as it grows. A phone listed
					// twice in the source is therefore added only once: the second copy matches
					// the first one just appended.
					for (int i = 0; i < srcPhonearr.length(); i++)
					{
						JSONObject tempphoneobj = srcPhonearr.getJSONObject(i);
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing phone..." + tempphoneobj.toString());
						String phoneType = tempphoneobj.getString("type");
						String phoneNum = tempphoneobj.getString("value");
						Boolean bFind = false;
						for (int j = 0; j < phonearr.length(); j++)
						{
							JSONObject origjsonobj = phonearr.getJSONObject(j);
							// Matching ignores case on both type and value. Numbers written
							// differently, such as "555 1234" and "5551234", count as different.
							// Here getString throws JSONException when "type" or "value" is
							// missing, on either side.
							if ((phoneType.equalsIgnoreCase(origjsonobj.getString("type")) == true) &&
								(phoneNum.equalsIgnoreCase(origjsonobj.getString("value")) == true))
								bFind = true;
						}
						//if the phone is not found, add it to the list without its id;
						if (bFind == false)
						{
							bInfoAdded = true;
							// The added entry keeps no "id", so it carries no row id from the
							// source contact into the target record.
							if (tempphoneobj.has("id") == true)
								tempphoneobj.remove("id");
							phonearr.put(tempphoneobj);
						}
					}
					// When the target had no "phones" and the source array added nothing, no empty
					// "phones" key is written.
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
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing email..." + tempemailobj.toString());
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
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing im..." + tempIMObj.toString());
						// IMs are keyed on "user", not "value".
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
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing addr..." + tempAddressObj.toString());
						// Missing address fields default to "", so a missing field and an empty
						// one compare as equal. For example, {"city":"X"} matches
						// {"city":"X","zip":""}.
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
							
							// An address counts as a duplicate only when all nine fields match,
							// ignoring case. A difference in any one field adds a second address.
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
				if (srcContactJson.has("organizations") == true)
				{
					JSONArray srcOrgArr = srcContactJson.getJSONArray("organizations");
					// This local holds the organizations array.
					JSONArray ContentValues = null;
					if (retContact.has("organizations") == false)
						ContentValues = new JSONArray();
					else
						ContentValues = retContact.getJSONArray("organizations");
					for (int i = 0; i < srcOrgArr.length(); i++)
					{
						JSONObject tempOrganizationObj = srcOrgArr.getJSONObject(i);
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing organization..." + tempOrganizationObj.toString());
						// As with addresses, missing organization fields compare as "", and all
						// five must match for a duplicate.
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
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing note..." + tempNotesObj.toString());
						String value = "";
						// A source note without "value" is skipped and never copied.
						if (tempNotesObj.has("value") == false)
							continue;
						value = tempNotesObj.getString("value");
						
						Boolean bFind = false;
						for (int j = 0; j < NotesArr.length(); j++)
						{
							JSONObject origjsonobj = NotesArr.getJSONObject(j);
							// Target notes without "value" can never match, so they are passed
							// over.
							if (origjsonobj.has("value") == false)
								continue;
							String origvalue = origjsonobj.getString("value");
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
						if (Config.V) Log.v("ContactModelV2","mergeContact processing nickname..." + tempNicksObj.toString());
						// Nicknames need both "type" and "value". Source entries lacking either
						// are dropped, and target entries lacking either are ignored when
						// matching.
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
						if (Config.V) Log.v("ContactModelV2", "mergeContact processing URL..." + tempURLObj.toString());
						// Like phones and emails, URLs require "type" and "value" on every entry,
						// or getString throws.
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
				
				// The picture is a single value, not a list. A source picture that differs,
				// ignoring case, replaces the target's, and the target's picture is lost.
				if (srcContactJson.has("picture") == true)
				{
					if (retContact.has("picture"))
					{
						//if there is difference between two contact image, use src contact picture to overwrite target contact's picture.
						if (srcContactJson.getString("picture").equalsIgnoreCase(retContact.getString("picture")) == false)
						{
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
			// Null means the source added nothing the target lacked, including when the two
			// pictures already match.
			if (bInfoAdded == false)
			{
				retContact = null;
			}
		}
		return retContact;
	}
	
	/**
	 * Builds a group record shaped {"result":{"record":{..., "of":"group"}}}. Members are raw
	 * contact ids, taken as strings from GroupMembership rows.
	 */
	public String getGroupWithFakeUid(String id) throws JSONException, UnityException, SQLiteConstraintException
	{
		if (Config.V) Log.v("ContactModelV2", "getGroupWithFakeUid id: " + id);
		// "uid" is 1 when no group row matches and 2 when one does. The put below overwrites the
		// first value.
		int nCurrentUid= 1;
		
		JSONObject group= new JSONObject();
		group.put("id", id);
		
		group.put("uid",nCurrentUid++);
		try
		{
			cursor = cr.query(
					ContactsContract.Groups.CONTENT_URI,
					GROUPS_PROJECTION,
					android.provider.BaseColumns._ID+"=?",
					new String[]{id}, null);
		}
		catch (SQLiteException exception)
		{
			// A SQLiteException from the group query is reported as an invalid identifier.
			throw new UnityException("Invalid record identifier", false);
		}
		// A null cursor means the query itself failed. A valid but unknown id gives an empty
		// cursor instead, and the record is still returned, without "name" or "notes".
		if (cursor == null)
			throw new UnityException("Group not found.", false);
		if (cursor.moveToFirst())
		{
			/** get the group title and notes */
			group.put("name", cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
			group.put("notes", cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.NOTES)));
			group.put("uid",nCurrentUid++);
		}
		cursor.close();

		// Group membership
		cursor = cr.query(
				ContactsContract.Data.CONTENT_URI,
				GROUP_MEMBERS_PROJECTION,
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=?",
				new String[]{id}, null);
		if (cursor == null)
			throw new UnityException("Group membership query failure.", false);
		JSONArray members= new JSONArray();
		// An empty cursor leaves "members" as an empty array rather than omitting the key.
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
		group.put("members", members);
		
		JSONObject result= new JSONObject();
		JSONObject recordObj= new JSONObject();
		group.put("of", "group");
		recordObj.put("record", group);
		result.put("result", recordObj);
		return result.toString();
	}

}
