package com.lorririo.model;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.provider.ContactsContract;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.R;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.Utility;
import com.lorririo.test.Config;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactModelV2 implements ContactsModel{
	private Cursor cursor;
	
    private ContentResolver cr;
	private final String[] RAW_CONTACTS_PROJECTION = new String[] {
		ContactsContract.RawContacts._ID,
		ContactsContract.RawContacts.CUSTOM_RINGTONE,
		ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
		ContactsContract.RawContacts.STARRED,
		ContactsContract.RawContacts.TIMES_CONTACTED
	};

	private final String[] STRUCTURED_NAME_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.StructuredName._ID,
		ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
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
	
	private final String[] ORGANIZATION_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Organization._ID,
		ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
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
	 * Copies non-deleted groups of type com.google from other accounts into the sync account. A
	 * missing group is created only if it has members. An existing group with the same title gets
	 * any device members it lacks. Always returns true, because every failure inside is caught and
	 * printed.
	 */
	@Override
	public Boolean moveContactGroupsToMSAccount() {
		if (Config.V)
            Log.v("ContactModelV2", "moveContactGroupsToMSAccount START");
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
    	
    	Cursor moverCursor = cr.query(ContactsContract.Groups.CONTENT_URI,
        		new String[] {
					ContactsContract.Groups._ID,
    				ContactsContract.Groups.ACCOUNT_NAME,
					ContactsContract.Groups.TITLE,
					ContactsContract.Groups.ACCOUNT_TYPE
    				},
					ContactsContract.Groups.DELETED+"=0 AND "+ContactsContract.Groups.ACCOUNT_TYPE+"='com.google'", 
        		null, null);
        if(moverCursor != null) {
            if(moverCursor.moveToFirst()) {
            	MissingSyncApp.appendLog("Total number of contact groups= "+Integer.toString(moverCursor.getCount()-1));
            	nAccountName=moverCursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
            	nGroupName= moverCursor.getColumnIndex(ContactsContract.Groups.TITLE);
            	nGroupId=moverCursor.getColumnIndex(ContactsContract.Groups._ID);
            	
            	do {            		            					
					out= new StringBuilder(MissingSyncApp.resources.getText(R.string.preparing_contact_groups).toString());
					out.append(" ");
					out.append(Integer.toString(nCount)); 
					out.append(MissingSyncApp.resources.getText(R.string.preparing_contact_groups2).toString());
					out.append(Integer.toString(moverCursor.getCount()));
					out.append(MissingSyncApp.resources.getText(R.string.preparing_contact_groups3).toString());					
					MissingSyncApp.up.setStatus(out.toString());
            		nCount++;
            		accountName=moverCursor.getString(nAccountName);
            		groupName=moverCursor.getString(nGroupName);
            		// if account name is different than MS google account
                    if (Config.D) Log.d("ContactModelV2", "AccountName:" + accountName);
            		// Groups already in the sync account, and groups with a null account name, are
            		// never copied.
            		if(accountName!=null && !accountName.equals(SyncAccount.sContactAccount.name)) { 
		        		//check for mirror group in MS google account
            			msAccountGroupID="";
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
                        if (Config.D) Log.d("ContactModelV2", "msAccountGroupID:" + msAccountGroupID);
						if (groupName != null && !groupName.equalsIgnoreCase("My Contacts")) {
		            		groupId=moverCursor.getString(nGroupId);
		            		try {
                                String groupIdStr = this.getGroupWithFakeUid(groupId);
                                if (Config.D) Log.d("ContactModelV2", "Contact group string:" + groupIdStr);
                                // The response must have the shape result.record.members. A
                                // missing key throws JSONException, which skips only this group.
                                JSONObject tempJson = new JSONObject(groupIdStr);
                                JSONObject resultJson = tempJson.getJSONObject("result");
                                JSONObject groupJson = resultJson.getJSONObject("record");
                                JSONArray deviceGroupMembers = groupJson.getJSONArray("members");

                                String newContactStr;
                                // if group contact found in M/S account
                                if (msAccountGroupID != null && msAccountGroupID != "") {
                                    // get group members
                                    if (Config.D) Log.d("ContactModelV2", "Group found in M/S account: " + msAccountGroupID);
                                    String msContactGroupIdStr = this.getGroupWithFakeUid(msAccountGroupID);
                                    if (Config.D) Log.d("ContactModelV2", "MS Contact group string:" + msContactGroupIdStr);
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
                                                Boolean bUpdated = false;
                                                // compare each group member from device
                                                String strMSGroupMembers = msGroupMembers.toString();
                                                for (int i = 0; i < deviceGroupMembers.length(); i++) {
                                                    // If the member string isn't already in the M/S group contact, add it
                                                    if (!strMSGroupMembers.contains(deviceGroupMembers.getString(i))) {
                                                        if (Config.D) Log.d("ContactModelV2", "Adding group member: " + deviceGroupMembers.getString(i) + " to MS contact group.");
                                                        bUpdated = true;
                                                        msGroupMembers.put(deviceGroupMembers.getString(i));
                                                    }
                                                }
                                                // update the M/S group record if we added any members
                                                if (bUpdated) {
                                                    // update the M/S group members array with the new members
                                                    msGroupJson.put("members", msGroupMembers);
                                                    // update the M/S contact with the new group data
                                                    if (Config.D) Log.d("ContactModelV2", "Updating group: " + msGroupJson);
                                                    // The group is marked dirty explicitly because a
                                                    // caller flagged as sync adapter does not get DIRTY
                                                    // set by the provider.
                                                    modifyGroup(msAccountGroupID, msGroupJson);
                                                    // mark the M/S group record that we just updated as dirty
                                                    ContentValues values = new ContentValues();
                                                    values.put(ContactsContract.Groups.DIRTY, 1);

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
                                        if (Config.D) Log.d("ContactModelV2", "newContactStrgroup:" + newContactStr);
                                        JSONObject tempJson1 = new JSONObject(newContactStr);
                                        JSONObject resultJson1 = tempJson1.getJSONObject("result");
                                        // The new group's row id is read from result.id of the
                                        // addGroup response.
                                        newRecordID = resultJson1.getString("id");
                                        if (Config.D) Log.d("ContactModelV2", "newRecordID group:" + newRecordID);
                                        // mark the new group as dirty
                                        ContentValues values = new ContentValues();
                                        values.put(ContactsContract.Groups.DIRTY, 1);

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
            moverCursor.close();
        }
        MissingSyncApp.appendLog("Preparing contact groups finished at "+ Utility.getCurrentSystemTime());
        return bRetVal;
	}
	
	/**
	 * Use device displayname and company to verify the same user in MS account
	 */
	public String checkContact(String strContactId) throws JSONException, UnityException, SQLiteConstraintException {
		// get Display Name
		String strRetVal="";
		// Reassigns the shared cursor field, so nothing else may rely on that field across this
		// call.
		cursor = cr.query(ContactsContract.Data.CONTENT_URI,
				STRUCTURED_NAME_PROJECTION,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID+"=? AND "+
				ContactsContract.Data.MIMETYPE+"=?",
                new String[] {strContactId,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},                
                null);
		if (cursor != null && cursor.moveToFirst()) {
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
			if (cursor == null) {
				throw new UnityException("organizations record query failure.", false);
			}
	    	String strCompanyName="";
	    	if (cursor.moveToFirst()) {	    	
				// Takes the first organization row whose company is non-null.
				do {
	    			strCompanyName=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
	    		}while(cursor.moveToNext() && (strCompanyName==null || strCompanyName==""));
	    	}
	    	cursor.close();
            if (Config.V)
                Log.v("ContactModelV2", "checkContact displayName: "+strDisplayName+" companyName: "+strCompanyName);
            
            if(strDisplayName!=null && strDisplayName!="") {
            
	            // This lookup spans all accounts. Membership in the sync account is confirmed per
	            // candidate further down.
	            Cursor msContactCursor = cr.query(ContactsContract.Data.CONTENT_URI,
	            		STRUCTURED_NAME_PROJECTION,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME+"=? AND "+
	            		ContactsContract.Data.MIMETYPE+"=?",
	                    new String[] {strDisplayName,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},                
	                    null);
	            if (msContactCursor != null) {
		            if(msContactCursor.moveToFirst()) {
		            	int nColRawContactId;
		            	String strMSContactId;
		            	String strMSDisplayName;
		            	do {
		            		nColRawContactId = msContactCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		            		strMSContactId=msContactCursor.getString(nColRawContactId);
		            	
		            		// now query column displayname for raw_contact_id=strMSContactId to verify match
		            		cursor = cr.query(ContactsContract.Data.CONTENT_URI,
		            				STRUCTURED_NAME_PROJECTION,
			                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID+"=? AND "+
		            				ContactsContract.Data.MIMETYPE+"=?",
		                            new String[] {strMSContactId,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},                
		                            null);
		            		
		            		strMSDisplayName="";
		            		if(cursor != null && cursor.moveToFirst()) {
		                        strMSDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		                        cursor.close();
		                    }
		            		
		            		// The name is checked again case-insensitively against the candidate's
		            		// own name row.
		            		if(strMSDisplayName!=null && strMSDisplayName.equalsIgnoreCase(strDisplayName)) {
		            			if(strCompanyName!=null && strCompanyName!="") {
		            				cursor = cr.query(ContactsContract.Data.CONTENT_URI,
		            						ORGANIZATION_PROJECTION,
		            						ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID+"=? AND "+
		            				        	ContactsContract.Data.MIMETYPE+"=?",
		            				        new String[] {strMSContactId,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},                
		            				        null);
		            				if (cursor == null) {
		            					throw new UnityException("organizations record query failure.", false);		            					
		            				}
		            				if(cursor.moveToFirst()) {
			            		    	String strMSCompanyName;		            		    			            		    	
		            		    		do {
		            		    			strMSCompanyName=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
		            		    			if(strMSCompanyName!=null) {
		            		    				if(strMSCompanyName.equalsIgnoreCase(strCompanyName)) {
				            		    			// A candidate counts only if its raw contact row
				            		    			// lies in the sync account.
				            		    			Cursor tempcursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				            		    					RAW_CONTACTS_PROJECTION,
						                                    limitToOurAccount(ContactsContract.RawContacts._ID +"=" +strMSContactId), null, null);
				            		    			if(tempcursor!=null) {
			    		    	        				if(tempcursor.moveToFirst()) {
			    		    	        					strRetVal=strMSContactId;
			    		    	        				}
			    		    	        				tempcursor.close();	    		    	        				
		    		    	        					// This break leaves only the organization loop. The
		    		    	        					// outer scan goes on, and a later matching candidate
		    		    	        					// replaces the id.
		    		    	        					if(strRetVal!="")
		    		    	        						break;
				            		    			}
		            		    				}
		            		    			}
		            		    		}while(cursor.moveToNext() && (strMSCompanyName==null || strMSCompanyName==""));
		            		    	}
		            		    	cursor.close();	            
		            			}
		            			else {
	    			    			Cursor tempcursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
	    			    					RAW_CONTACTS_PROJECTION, limitToOurAccount(ContactsContract.RawContacts._ID +"=" +strMSContactId), null, null);
	    			    			if(tempcursor!=null) {
	    				    			if(tempcursor.moveToFirst()) {
	    				    				strRetVal=strMSContactId;
	    				    			}
	    				    			tempcursor.close();	
	    				    			// Without a company to compare, the first candidate in the
	    				    			// sync account ends the search.
	    				    			if(strRetVal!="")
		    	        					break;
	    			    			}
				            	}
		            		}
		            	}while(msContactCursor.moveToNext());		            
		            }
		            msContactCursor.close();
	            }
	        }
		}       
        return strRetVal;
			
	}
	/**
	 * Check for the same group
	 */
	public String checkContactGroup(String strGroupName ) throws JSONException, UnityException, SQLiteConstraintException {
		String strRetVal="";
	    Cursor groupCursor = cr.query(ContactsContract.Groups.CONTENT_URI,
	    		new String[] {
	        			ContactsContract.Groups._ID,
	        			ContactsContract.Groups.TITLE,
	        			ContactsContract.Groups.ACCOUNT_NAME
	        			},
	        				limitToOurAccount("system_id IS NULL AND deleted=0"),
	        			null, null);
        if (Config.V)
            Log.v("ContactModelV2", "checkContactGroup group name: "+strGroupName);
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
        			// The account name is compared again, ignoring case, on top of the SQL filter.
        			if(name!=null && name.equalsIgnoreCase(strGroupName) && accountName!=null && accountName.equalsIgnoreCase(SyncAccount.sContactAccount.name)) {
        				strRetVal=groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
        				break;
        			}
        		}while(groupCursor.moveToNext());
        	}
        	groupCursor.close();
        }
        if (Config.D)
            Log.d("ContactModelV2", "checkContactGroup groupid: " + strRetVal);
		//checkonly in our account
        return strRetVal;
	}
	
	/**
	 * Appends an account filter to a WHERE clause. "_id=5" becomes "_id=5 AND (account_name='n'
	 * AND account_type='t')". An empty clause yields only the parenthesized part. Without a sync
	 * account the filter is account_name IS NULL AND account_type IS NULL. The RawContacts column
	 * names are the same as the Groups ones, so the filter serves both tables.
	 */
	private String limitToOurAccount(String where) {
		final boolean D = Config.D;
		
		StringBuilder build = new StringBuilder(where);
		if (build.length() > 0) {
			build.append(" AND ");
		}
		build.append("(");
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
			build.append(ContactsContract.RawContacts.ACCOUNT_NAME);
			build.append(" IS NULL");
			build.append(" AND ");
			build.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			build.append(" IS NULL");
			build.append(")");
		}
		if (D)Log.d("ContactModelV2",".limitToOurAccount: "+build.toString());
		return build.toString();
	}
	/**
	 * Inverse filter. With an account, a row must differ in both name and type. Rows with a NULL
	 * name or type never match, since != on NULL is not true in SQL.
	 */
	private String exceptFromOurAccount(String where) {
		final boolean D = Config.D;
		
		StringBuilder build = new StringBuilder(where);
		if (build.length() > 0) {
			build.append(" AND ");
		}
		build.append("(");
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
		if (D)Log.d("ContactModelV2",".exceptOurAccount: "+build.toString());
		return build.toString();
	}

	/**
	 * Pairs of {client id, remote id} per record kind, kept in insertion order. The put calls must
	 * follow the same order in which the inserted ids are listed.
	 */
	private final class UnityContactIdMap {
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
		 * Builds {"result":{"record":{...}}}. Only the first record mapping is used. Each "##ID##"
		 * value takes the next inserted id, in this order: record, phones, emails, IMs, addresses,
		 * organizations, notes, nicks, urls. Example: record "##ID##", one phone "##ID##" and one
		 * email "e7" give ids[0] to the record and ids[1] to the phone, while the email keeps e7.
		 */
		public String generateIdMappedJsonResponse(String[] insertedRecordIds) throws JSONException {
			int nextIdIndex = 0;
			JSONObject idMap = new JSONObject();
			String[] currentMapping;
			// An empty record list, or an empty id array for the record, is caught here and only
			// logged.
			try {
				currentMapping = recordMapList.get(0);
				if (!currentMapping[1].matches("##ID##")) {
					idMap.put(currentMapping[0], currentMapping[1]);
				} else {
					idMap.put(currentMapping[0], insertedRecordIds[nextIdIndex++]);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.w("ContactModelV2", "skipping missing record id in desktop command");
			}
			// Each call returns how many ids it consumed, so the next kind starts at the right
			// index.
			nextIdIndex += addSubIdMappingToJson(idMap, phoneMapList, "phones", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, emailMapList, "emails", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, imMapList, "IMs", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, addrMapList, "addresses", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, orgMapList, "organizations", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, noteMapList, "notes", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, nickMapList, "nicks", insertedRecordIds, nextIdIndex);
			nextIdIndex += addSubIdMappingToJson(idMap, websiteMapList, "urls", insertedRecordIds, nextIdIndex);
			
			JSONObject result = new JSONObject();
			JSONObject record = new JSONObject();
			record.put("record", idMap);
			result.put("result", record);
			return result.toString();
		}
		
		/**
		 * Duplicates are kept. In the JSON a later entry with the same key replaces the earlier
		 * one but still uses up an id.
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
			// An empty list adds no key for its kind and consumes no ids.
			if (!mapList.isEmpty()) {
				int insertsUsed = 0;
				JSONObject subIds = new JSONObject();
				String[] currentMapping;
				for (int i=0; i<mapList.size(); i++) {
					currentMapping = mapList.get(i);
					// The pattern has no special characters, so only the exact string "##ID##"
					// matches.
					if (currentMapping[1].matches("##ID##")) {
						insertsUsed++;
						// An id array shorter than the number of placeholders throws
						// ArrayIndexOutOfBoundsException, which is not caught here.
						subIds.put(currentMapping[0], insertedRecordIds[insertCount++]);
					} else {
						subIds.put(currentMapping[0], currentMapping[1]);
					}
				}
				idMap.put(unitySubidListTag, subIds);
				return insertsUsed;
			}
			return 0;
		}
	}
}
