/*
 * Sets the contract a contacts sync backend fulfils: listing all, modified and deleted contact and
 * group ids, clearing change tracking, bulk and single-record add, modify, get and delete, and
 * moving records into the app's account. Data methods return JSON text and report failures as
 * JSONException, UnityException or SQLiteConstraintException, while the two move methods return a
 * boxed Boolean.
 */
package com.lorririo.model;

import android.database.sqlite.SQLiteConstraintException;

import com.lorririo.missingsync.unity.UnityException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract interface ContactsModel {
    
	/**
	 * Integer codes for the two tracked record kinds, groups 1 and contacts 0; cleanAndPurge's
	 * track parameter is the only int parameter in the contract.
	 */
	public static final int TRACK_GROUPS = 1;
	public static final int TRACK_CONTACTS = 0;
 
	abstract public void cleanAndPurge(String cookie, int track);
    
    abstract public Boolean moveContactsToMSAccount();
    
    abstract public Boolean moveContactGroupsToMSAccount();
    
    /**
     * Whole-set listings take no argument, while the getDeleted and getModified variants each take
     * a cookie string.
     */
    abstract public String getAllContactIds() throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getAllGroupIds() throws JSONException, UnityException, SQLiteConstraintException;

    /**
     * The bulk deletes declare no JSONException, unlike every other JSON-returning method here.
     */
    abstract public String deleteAllContacts() throws UnityException, SQLiteConstraintException;

    abstract public String deleteAllGroups() throws UnityException, SQLiteConstraintException;

    abstract public String addContact(JSONObject contact) throws JSONException, UnityException, SQLiteConstraintException;

    /**
     * Single-record operations address a record by a string Id and carry its fields as a
     * JSONObject.
     */
    abstract public String modifyContact(String Id, JSONObject contact) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getContact(String Id) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String deleteContact(String Id) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getDeletedContactIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getDeletedGroupIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getModifiedContactIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getModifiedGroupIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getGroup(String Id) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String addGroup(JSONObject group) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String modifyGroup(String Id, JSONObject group) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String deleteGroup(String Id) throws JSONException, UnityException, SQLiteConstraintException;

}
