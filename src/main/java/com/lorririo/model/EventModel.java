/*
 * Sets the contract an events sync backend fulfils for two record kinds, events and calendars:
 * listing all, modified and deleted ids, bulk delete, per-record add, modify, get and delete,
 * clearing change tracking and a debug dump. Data methods return JSON text and report failures as
 * JSONException, UnityException or SQLiteConstraintException.
 */
package com.lorririo.model;

import android.database.sqlite.SQLiteConstraintException;

import com.lorririo.missingsync.unity.UnityException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract interface EventModel {
    
    /**
     * Integer codes for the two tracked kinds, calendars 1 and events 0; cleanAndPurge's track
     * parameter is the only int parameter in the contract.
     */
    public static final int TRACK_CALENDARS = 1;

    public static final int TRACK_EVENTS = 0;

    abstract public void cleanAndPurge(String cookie, int track);

    /**
     * Returns nothing and declares no checked exceptions, unlike the data methods.
     */
    abstract public void debugDump();
    
    abstract public String getAllEventIds() throws JSONException, UnityException, SQLiteConstraintException;

    /**
     * The change listings take a cookie string, whereas getAllEventIds and getAllCalendarIds take
     * no argument.
     */
    abstract public String getDeletedEventIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getModifiedEventIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    /**
     * Like deleteAllCalendars, declares no JSONException.
     */
    abstract public String deleteAllEvents() throws UnityException, SQLiteConstraintException;

    abstract public String addEvent(JSONObject event) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String modifyEvent(String Id, JSONObject event) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getEvent(String Id) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String deleteEvent(String Id) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getAllCalendarIds() throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getDeletedCalendarIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getModifiedCalendarIds(String cookie) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String deleteAllCalendars() throws UnityException, SQLiteConstraintException;

    abstract public String addCalendar(JSONObject calendar) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String modifyCalendar(String Id, JSONObject calendar) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String getCalendar(String Id) throws JSONException, UnityException, SQLiteConstraintException;

    abstract public String deleteCalendar(String Id) throws JSONException, UnityException, SQLiteConstraintException;

}
