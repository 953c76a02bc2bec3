/*
 * Runs a desktop-driven sync session. unityStart resets the session state, builds one model per
 * data type and a UnityClient, then loops reading commands over WiFi or Bluetooth. Each command
 * goes through handle, which parses it and routes it via dispatch to the model methods, and the
 * reply is sent back. The loop stops on END_SYNC, an abort or a transport error, and end picks the
 * session's result message. Other threads act only through abortSync and SetWait, which set flags
 * under mLock and wake the sync thread; per-database cookies live in a private preferences file.
 */
package com.lorririo.missingsync.unity;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.Prefs;
import com.lorririo.missingsync.R;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.util.Utility;
import com.lorririo.model.CallLogModel;
import com.lorririo.model.ContactModelV2;
import com.lorririo.model.ContactsModel;
import com.lorririo.model.EventModel;
import com.lorririo.model.EventModelV2;
import com.lorririo.model.NoteModel;
import com.lorririo.model.SMSLogModel;
import com.lorririo.model.TaskModel;
import com.lorririo.provider.FliqNotes;
import com.lorririo.provider.FliqTasks;
import com.lorririo.test.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.iharder.Base64;

/**
 * The sync engine. One session runs on the thread MissingSyncApp.sync starts: the desktop sends
 * commands, one JSON object each, {"command":..,"database":..,"of":..,"id":..,"record":..,"cookie":..},
 * and gets the model's reply, or {"error":msg} / {"fatal":msg}, until it sends END_SYNC.
 * Over WiFi each command is a GET of <desktop>/unity and each reply a POST to it, after a GET of
 * wake.html; over Bluetooth the desktop writes each command to the socket and reads the reply.
 * The file plugins' commands carry a file's bytes as the MARF blob of the message.
 */
public class UnityProtocol {
	private static final String TAG = "UnityProtocol";

	//============================================================
	private static final String COOKIE_PREFS = "unity_sync_cookies";
	/**
	 * Value of the record-class field that marks a command as being about categories; also the
	 * prefix that the notes and tasks switches key on.
	 */
	private static final String GROUP = "group";
	/**
	 * Key of the file plugins' path, taken relative to the first mapped storage card.
	 */
	private static final String PATH = "path";

	/**
	 * IDLE, CONNECTING, PREPARING_DATA (contacts are being moved into our account) or SYNCING
	 */
	public static String syncState = "IDLE";

	private static UnityProtocol sInstance = null;

	/**
	 * Guards the start of a session and the wait in prepareContacts; abortSync, SetWait and the
	 * preparing thread notify on it.
	 */
	private final Object mLock = new Object();
	/**
	 * Written or read across threads, hence volatile. mRunning blocks a second session, mAbort
	 * ends the loops, mWaitKick asks for an interim reply, and mPrepDone marks the contacts move
	 * finished.
	 */
	private volatile boolean mRunning, mAbort, mWaitKick, mPrepDone;
	/**
	 * Read by other threads, such as the UI, while the sync thread writes them.
	 */
	private volatile String mMessage = "", mStatus = "";
	private volatile boolean mLastOk = false;
	/**
	 * String resource ids of the possible results; 0 means not set. end chooses among them.
	 */
	private int mAbortRes, mNeedAppRes, mFailRes;
	/**
	 * Used only on the sync thread: mDone after END_SYNC, mHadErrors after any error reply, and
	 * mPrepared once contacts are moved this session.
	 */
	private boolean mDone, mHadErrors, mPrepared;
	/**
	 * Session start time; after a call or SMS log read it becomes that log's cookie.
	 */
	private long mStart;
	private Thread mPrepThread;
	private UnityClient mClient;
	// the bytes that go with the reply being sent, as its MARF blob; null for none
	private byte[] mReplyBlob;

	/**
	 * Created fresh for each session in unityStart.
	 */
	private ContactModelV2 mContacts;
	private EventModelV2 mEvents;
	private NoteModel mNotes;
	private TaskModel mTasks;
	private CallLogModel mCalls;
	private SMSLogModel mSms;

	//============================================================
	public static synchronized UnityProtocol getInstance() {
		if (sInstance == null) sInstance = new UnityProtocol();
		return sInstance;
	}

	/**
	 * No older cookie form is known, so the stored cookies are dropped and the desktop does one
	 * full sync of each database.
	 */
	public static void convertOldSyncCookies() {
		if (Config.V) Log.v(TAG, ".convertOldSyncCookies");
		// clear drops every database's cookie at once. GET_SYNC_COOKIE then returns the empty
		// value, and logStamp returns null, so log reads take the whole log.
		cookies().edit().clear().commit();
	}

	// true when no sync is running, or the running one is being stopped
	public boolean isReady() {
		// abortSync sets mAbort while mRunning stays true until end, so a session that is being
		// stopped already counts as ready.
		return !mRunning || mAbort;
	}

	public void abortSync(int messageResId) {
		if (Config.D) Log.d(TAG, ".abortSync");
		synchronized (mLock) {
			// Written before the volatile mAbort, so a thread that sees the flag also sees its
			// message.
			mAbortRes = messageResId;
			mAbort = true;
			// Wakes prepareContacts if the sync thread is waiting there, so it returns at once.
			mLock.notifyAll();
		}
	}

	// the text of the last session's result; every caller passes false
	public String getMessage(boolean clear) {
		return mMessage;
	}

	public boolean wasLastSyncSuccessful() {
		return mLastOk;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	/**
	 * Forgets the cookie of a database, so the desktop syncs it in full next time. Events and
	 * calendars live in one app.
	 */
	public void clearSyncCookies(String database) {
		if (Config.D) Log.d(TAG, ".clearSyncCookies " + database);
		SharedPreferences.Editor editor = cookies().edit();
		editor.remove(database);
		// Only the calendars key pulls the events key along; clearing events alone leaves the
		// calendars cookie in place.
		if (database.equals(UnityConstants.kCalendarsDatabase)) editor.remove(UnityConstants.kEventsDatabase);
		editor.commit();
	}

	/**
	 * Lets a contacts command waiting for PREPARING_DATA answer "more", which keeps the desktop
	 * waiting. Called on the main thread, so it only wakes the sync thread.
	 */
	public void SetWait() {
		synchronized (mLock) {
			// The kick is set under the lock and prepareContacts clears it, so one kick yields one
			// "more" reply.
			mWaitKick = true;
			mLock.notifyAll();
		}
	}

	//============================================================
	/**
	 * Runs one whole session over the connection UnityConnection chose, and returns when it ends.
	 */
	public void unityStart() {
		if (Config.V) Log.v(TAG, ".unityStart");
		synchronized (mLock) {
			// A second call while a session runs returns here with only the message changed; end
			// is not reached because the try has not begun.
			if (mRunning) {
				mMessage = text(R.string.sync_already_in_progress);
				return;
			}
			// Set under mLock together with the check, so two threads can't both start a session.
			mRunning = true;
			// Flags from the previous session are cleared before any command is read.
			mAbort = mWaitKick = mPrepDone = false;
		}
		// Sync-thread-only state is reset outside the lock, since no other thread writes it.
		mDone = mHadErrors = mPrepared = false;
		mNeedAppRes = mFailRes = 0;
		mPrepThread = null;
		// This time becomes the call and SMS log cookie when those logs are read (see dispatch).
		mStart = System.currentTimeMillis();
		try {
			syncState = "CONNECTING";
			mContacts = new ContactModelV2();
			mEvents = new EventModelV2();
			mNotes = new NoteModel();
			mTasks = new TaskModel();
			mCalls = new CallLogModel();
			mSms = new SMSLogModel();
			mClient = new UnityClient(Prefs.getSecure());
			UnityConnection.Type type = UnityConnection.getInstance(MissingSyncApp.context).getConnectionType();
			// Any type other than WiFi or Bluetooth fails the session with the no-connection
			// message.
			if (type == UnityConnection.Type.TYPE_WIFI)
				runWifi();
			else if (type == UnityConnection.Type.TYPE_BLUETOOTH)
				runBluetooth();
			else
				mFailRes = R.string.sync_no_connection_available;
		} finally {
			// end runs on every way out of the try, exceptions included, and is what clears
			// mRunning and resets syncState.
			end();
		}
	}

	private void runWifi() {
		String address = MissingSyncApp.pc.getPairingAddress();
		setStatus(text(R.string.connecting_to) + " " + MissingSyncApp.pc.getPairingName());
		MissingSyncApp.appendLog("Waking desktop " + MissingSyncApp.pc.getPairingName() + " at " + address);
		// The wake GET must succeed before any command is fetched. A result starting with ERROR:
		// marks a failure, as for every client call here.
		if (mClient.urlGetWrapper(address + "/wake.html", true, true).startsWith("ERROR:")) {
			mFailRes = R.string.desktop_not_found;
			return;
		}
		syncState = "SYNCING";
		// One GET per command and one POST per reply. mDone is set by END_SYNC in dispatch, and
		// mAbort by abortSync from another thread.
		while (!mDone && !mAbort) {
			String command = mClient.urlGetWrapper(address + "/unity", false, false);
			if (command.startsWith("ERROR:")) {
				mFailRes = R.string.desktop_disconnected;
				break;
			}
			// Checked again after the GET, which can block, so a command that arrives after an
			// abort is not run.
			if (mAbort) break;
			String reply = handle(command);
			// handle leaves a read file's bytes in mReplyBlob; they are posted as the MARF blob
			// with their length, otherwise the reply goes alone.
			if ((mReplyBlob == null ? mClient.urlPost(address + "/unity", reply)
					: mClient.urlPost(address + "/unity", reply, mReplyBlob.length, mReplyBlob)).startsWith("ERROR:")) {
				mFailRes = R.string.communication_error;
				break;
			}
		}
		// On abort the desktop gets one fatal reply carrying the abort message; its result is not
		// checked.
		if (mAbort) mClient.urlPost(address + "/unity", reply(UnityConstants.kXMLResponseFatal, text(mAbortRes)));
	}

	// the desktop drives the exchange; each message is framed "MARK <len>"
	private void runBluetooth() {
		if (!mClient.bluetoothConnect()) {
			mFailRes = R.string.sync_bluetooth_connect_failed;
			return;
		}
		setStatus(text(R.string.connecting_to) + " " + MissingSyncApp.pc.getBluetoothName());
		syncState = "SYNCING";
		try {
			while (!mDone && !mAbort) {
				String command = mClient.bluetoothRead();
				// A null or empty read carries no command, and the loop reads again.
				if (command == null || command.length() == 0) continue;
				if (command.startsWith("ERROR:")) {
					mFailRes = R.string.desktop_disconnected;
					break;
				}
				if (mAbort) break;
				String reply = handle(command);
				if ((mReplyBlob == null ? mClient.bluetoothWrite(reply)
						: mClient.bluetoothWrite(reply, mReplyBlob.length, mReplyBlob)).startsWith("ERROR:")) {
					mFailRes = R.string.communication_error;
					break;
				}
			}
			// Same abort notice as over WiFi, written before the socket is closed below.
			if (mAbort) mClient.bluetoothWrite(reply(UnityConstants.kXMLResponseFatal, text(mAbortRes)));
		} finally {
			// The connection is closed on every way out, including after a failed write or an
			// exception.
			mClient.bluetoothDisconnect();
		}
	}

	private void end() {
		int result;
		// Results take priority in this order: abort, missing companion app, connection failure,
		// any error reply, then success. For example, a session whose only problem is one failed
		// record ends with sync_errors.
		if (mAbort) result = mAbortRes;
		else if (mNeedAppRes != 0) result = mNeedAppRes;
		else if (mFailRes != 0) result = mFailRes;
		else if (mHadErrors) result = R.string.sync_errors;
		else result = R.string.sync_complete;
		mMessage = text(result);
		// Only a full success counts; its time is saved as the last sync.
		mLastOk = (result == R.string.sync_complete);
		if (mLastOk) {
			MissingSyncApp.pSyncLast = System.currentTimeMillis();
			MissingSyncApp.saveSettings();
		}
		MissingSyncApp.appendLog(mMessage + " at " + Utility.getCurrentSystemTime());
		syncState = "IDLE";
		MissingSyncApp.pSyncWait = 0;
		mStatus = "";
		// Cleared last, so isReady turns true only after the message and state are in place.
		mRunning = false;
	}

	//============================================================
	// one command in, one reply out; a failed command is an error reply and the session goes on
	private String handle(String command) {
		if (Config.V) Log.v(TAG, ".handle " + command);
		// Cleared for each command; only readFile sets it, so a blob never carries over to the
		// next reply.
		mReplyBlob = null;
		try {
			// trim drops whitespace around the JSON, such as a trailing newline.
			return dispatch(new JSONObject(command.trim()));
		} catch (UnityException e) {
			mHadErrors = true;
			MissingSyncApp.appendLog("Error: " + e.getMessage());
			// A fatal UnityException becomes a fatal reply and any other an error reply; in both
			// cases the loop carries on with the next command.
			return reply(e.isFatal() ? UnityConstants.kXMLResponseFatal : UnityConstants.kXMLResponseError, e.getMessage());
		} catch (JSONException | RuntimeException e) {
			mHadErrors = true;
			MissingSyncApp.appendLog("Error: " + e);
			// Bad JSON, a missing command field or a runtime failure in a model also becomes an
			// error reply rather than ending the session.
			return reply(UnityConstants.kXMLResponseError, e.toString());
		}
	}

	private String dispatch(JSONObject c) throws JSONException, UnityException {
		String command = c.getString("command");
		// optString gives "" for an absent field, so database and id compare as empty strings
		// rather than null; the cookie alone defaults to null.
		String database = c.optString(UnityConstants.kXMLDatabaseID);
		boolean group = GROUP.equals(c.optString(UnityConstants.kXMLRecordClassTag));
		String id = c.optString(UnityConstants.kXMLRecordID);
		JSONObject record = c.optJSONObject(UnityConstants.kXMLRecord);
		String cookie = c.optString(UnityConstants.kXMLCookie, null);
		MissingSyncApp.appendLog(command + " " + database + (id.length() > 0 ? " " + id : ""));

		// Commands that need no database are handled first.
		if (command.equals(UnityConstants.kXMLCommandGetDeviceInfo)) return deviceInfo();
		if (command.equals("END_SYNC")) {
			mDone = true;
			return UnityConstants.UNITY_SUCCESS;
		}
		if (command.equals("GET_SYNC_COOKIE")) {
			// Returns the stored cookie for the database, or the empty value when none has been
			// kept.
			JSONObject result = new JSONObject().put(UnityConstants.kXMLCookie, cookies().getString(database, UnityConstants.kXMLEmptyValue));
			return new JSONObject().put(UnityConstants.kXMLMainResult, result).toString();
		}

		if (database.equals(UnityConstants.kContactsDatabase) || database.equals(UnityConstants.kGroupsDatabase)) {
			setStatus(text(R.string.sync_status_contacts));
			// Both contacts and groups wait on prepareContacts first. A non-null result is the
			// interim "more" reply, and the command itself is not run yet.
			String more = prepareContacts();
			if (more != null) return more;
			return contacts(command, database.equals(UnityConstants.kGroupsDatabase), id, record, cookie);
		}
		if (database.equals(UnityConstants.kEventsDatabase) || database.equals(UnityConstants.kCalendarsDatabase)) {
			setStatus(text(R.string.sync_status_calendar));
			// needApp throws, so the model is never called without the companion app, and its
			// message becomes the session's result.
			if (!MissingSyncApp.sa.isFliqCalendarInstalled()) needApp(R.string.need_fliq_calendar);
			return events(command, database.equals(UnityConstants.kCalendarsDatabase), id, record, cookie);
		}
		if (database.equals(UnityConstants.kNotesDatabase)) {
			setStatus(text(R.string.sync_status_notes));
			if (!isInstalled(FliqNotes.Notes.CONTENT_URI)) needApp(R.string.need_fliq_notes);
			return notes(command, group, id, record, cookie);
		}
		if (database.equals(UnityConstants.kTasksDatabase)) {
			setStatus(text(R.string.sync_status_tasks));
			if (!isInstalled(FliqTasks.Tasks.CONTENT_URI)) needApp(R.string.need_fliq_tasks);
			return tasks(command, group, id, record, cookie);
		}
		// A database that matched none of the above reaches the file plugins when the command is
		// LIST_FOLDER or ends in _FILE.
		if (command.equals("LIST_FOLDER") || command.endsWith("_FILE")) {
			setStatus(text(fileStatus(database)));
			return files(command, c);
		}
		if (command.equals("GET_LOG_ENTRIES") && database.equals(UnityConstants.kCallLogDatabase)) {
			setStatus(text(R.string.sync_status_calllog));
			String result = mCalls.getCallRecords(logStamp(database, cookie), c.optString(UnityConstants.kXMLMoreCookie, null));
			// Stored after the read, so the next log read starts from this session's start time.
			putCookie(database, Utility.convertTimeMillisecondsToProtocolString(mStart));
			return result;
		}
		if (command.equals("GET_LOG_ENTRIES") && database.equals(UnityConstants.kSMSLogDatabase)) {
			setStatus(text(R.string.sync_status_smslog));
			String result = mSms.getSMSRecords(logStamp(database, cookie), c.optString(UnityConstants.kXMLMoreCookie, null));
			putCookie(database, Utility.convertTimeMillisecondsToProtocolString(mStart));
			return result;
		}
		// Any unmatched command or database gets a command-not-implemented error reply.
		throw notImplemented();
	}

	private String contacts(String command, boolean groups, String id, JSONObject record, String cookie)
			throws JSONException, UnityException {
		// Each case calls either the group or the contact method of the same model.
		switch (command) {
		case "GET_ALL_IDS": return groups ? mContacts.getAllGroupIds() : mContacts.getAllContactIds();
		case "GET_MODIFIED_IDS": return groups ? mContacts.getModifiedGroupIds(cookie) : mContacts.getModifiedContactIds(cookie);
		case "GET_DELETED_IDS": return groups ? mContacts.getDeletedGroupIds(cookie) : mContacts.getDeletedContactIds(cookie);
		case "GET_RECORD": return groups ? mContacts.getGroup(id) : mContacts.getContact(id);
		case "ADD_RECORD": return groups ? mContacts.addGroup(record) : mContacts.addContact(record);
		case "MODIFY_RECORD": return groups ? mContacts.modifyGroup(id, record) : mContacts.modifyContact(id, record);
		case "DELETE_RECORD": return groups ? mContacts.deleteGroup(id) : mContacts.deleteContact(id);
		case "DELETE_ALL_RECORDS": return groups ? mContacts.deleteAllGroups() : mContacts.deleteAllContacts();
		case "CLEAN_AND_PURGE":
			// The cookie is saved only after cleanAndPurge returns, and under the database the
			// flag names, so groups and contacts keep separate cookies.
			mContacts.cleanAndPurge(cookie, groups ? ContactsModel.TRACK_GROUPS : ContactsModel.TRACK_CONTACTS);
			putCookie(groups ? UnityConstants.kGroupsDatabase : UnityConstants.kContactsDatabase, cookie);
			return UnityConstants.UNITY_SUCCESS;
		}
		throw notImplemented();
	}

	private String events(String command, boolean calendars, String id, JSONObject record, String cookie)
			throws JSONException, UnityException {
		switch (command) {
		case "GET_ALL_IDS": return calendars ? mEvents.getAllCalendarIds() : mEvents.getAllEventIds();
		case "GET_MODIFIED_IDS": return calendars ? mEvents.getModifiedCalendarIds(cookie) : mEvents.getModifiedEventIds(cookie);
		case "GET_DELETED_IDS": return calendars ? mEvents.getDeletedCalendarIds(cookie) : mEvents.getDeletedEventIds(cookie);
		case "GET_RECORD": return calendars ? mEvents.getCalendar(id) : mEvents.getEvent(id);
		case "ADD_RECORD": return calendars ? mEvents.addCalendar(record) : mEvents.addEvent(record);
		case "MODIFY_RECORD": return calendars ? mEvents.modifyCalendar(id, record) : mEvents.modifyEvent(id, record);
		case "DELETE_RECORD": return calendars ? mEvents.deleteCalendar(id) : mEvents.deleteEvent(id);
		case "DELETE_ALL_RECORDS": return calendars ? mEvents.deleteAllCalendars() : mEvents.deleteAllEvents();
		case "CLEAN_AND_PURGE":
			mEvents.cleanAndPurge(cookie, calendars ? EventModel.TRACK_CALENDARS : EventModel.TRACK_EVENTS);
			putCookie(calendars ? UnityConstants.kCalendarsDatabase : UnityConstants.kEventsDatabase, cookie);
			return UnityConstants.UNITY_SUCCESS;
		}
		throw notImplemented();
	}

	// "of":"group" names the categories, which are only read
	private String notes(String command, boolean group, String id, JSONObject record, String cookie)
			throws JSONException, UnityException {
		// The "group" prefix lets one switch tell categories from notes. A group command with no
		// case here, such as groupADD_RECORD, falls through to not implemented.
		switch (group ? GROUP + command : command) {
		case "GET_ALL_IDS": return mNotes.getAllNoteIds();
		case GROUP + "GET_ALL_IDS": return mNotes.getAllGroupIds();
		case "GET_MODIFIED_IDS": return mNotes.getModifiedNoteIds(cookie);
		case "GET_DELETED_IDS": return mNotes.getDeletedNoteIds(cookie);
		case "GET_RECORD": return mNotes.getNote(id);
		case GROUP + "GET_RECORD": return mNotes.getGroup(id);
		case "ADD_RECORD": return mNotes.addNote(record);
		case "MODIFY_RECORD": return mNotes.modifyNote(id, record);
		case "DELETE_RECORD": return mNotes.deleteNote(id);
		case "DELETE_ALL_RECORDS": return mNotes.deleteAllNotes();
		case "CLEAN_AND_PURGE":
			mNotes.cleanAndPurge(cookie);
			putCookie(UnityConstants.kNotesDatabase, cookie);
			return UnityConstants.UNITY_SUCCESS;
		}
		throw notImplemented();
	}

	private String tasks(String command, boolean group, String id, JSONObject record, String cookie)
			throws JSONException, UnityException {
		// Keyed the same way as notes: groups support only GET_ALL_IDS and GET_RECORD.
		switch (group ? GROUP + command : command) {
		case "GET_ALL_IDS": return mTasks.getAllTaskIds();
		case GROUP + "GET_ALL_IDS": return mTasks.getAllGroupIds();
		case "GET_MODIFIED_IDS": return mTasks.getModifiedTaskIds(cookie);
		case "GET_DELETED_IDS": return mTasks.getDeletedTaskIds(cookie);
		case "GET_RECORD": return mTasks.getTask(id);
		case GROUP + "GET_RECORD": return mTasks.getGroup(id);
		case "ADD_RECORD": return mTasks.addTask(record);
		case "MODIFY_RECORD": return mTasks.modifyTask(id, record);
		case "DELETE_RECORD": return mTasks.deleteTask(id);
		case "DELETE_ALL_RECORDS": return mTasks.deleteAllTasks();
		case "CLEAN_AND_PURGE":
			mTasks.cleanAndPurge(cookie);
			putCookie(UnityConstants.kTasksDatabase, cookie);
			return UnityConstants.UNITY_SUCCESS;
		}
		throw notImplemented();
	}

	// the file plugins: a path is relative to the storage card that Utility mapped
	private String files(String command, JSONObject c) throws JSONException, UnityException {
		// Only the first mapped drive is ever used.
		if (Utility.sDrives.isEmpty()) throw new UnityException("No storage card mounted.", false);
		// getString throws when the path is absent, which handle turns into an error reply.
		File file = new File(Utility.sDrives.get(0), c.getString(PATH));
		try {
			switch (command) {
			case "LIST_FOLDER": return listFolder(file);
			// MARF is used only when the command's flag equals kXMLTrue, ignoring case.
			case "READ_FILE": return readFile(file, UnityConstants.kXMLTrue.equalsIgnoreCase(c.optString(UnityConstants.kReadFileUseMARF)));
			case "WRITE_FILE":
				writeFile(file, mClient.getBlob());
				return UnityConstants.UNITY_SUCCESS;
			case "DELETE_FILE":
				// File.delete returns false instead of throwing, so the failure is raised here.
				if (!file.delete()) throw new UnityException("Can't delete " + file.getPath(), false);
				return UnityConstants.UNITY_SUCCESS;
			}
		} catch (IOException e) {
			// I/O failures become non-fatal errors that name the command and the path.
			throw new UnityException(command + " " + file.getPath() + " failed: " + e.getMessage(), false);
		}
		throw notImplemented();
	}

	private String listFolder(File folder) throws JSONException, UnityException {
		// listFiles returns null when the path is missing or is not a folder.
		File[] files = folder.listFiles();
		if (files == null) throw new UnityException("Folder not found.", false);
		JSONArray entries = new JSONArray();
		for (File f : files) {
			JSONObject entry = new JSONObject();
			entry.put("name", f.getName());
			entry.put("size", f.length());
			// The folder flag is sent as the protocol's true/false strings, not as a JSON boolean.
			entry.put("folder", f.isDirectory() ? UnityConstants.kXMLTrue : UnityConstants.kXMLFalse);
			entry.put(UnityConstants.kXMLTime, Utility.convertTimeMillisecondsToProtocolString(f.lastModified()));
			entries.put(entry);
		}
		JSONObject result = new JSONObject().put(UnityConstants.kXMLResultEntry, entries);
		return new JSONObject().put(UnityConstants.kXMLMainResult, result).toString();
	}

	// the bytes go as the reply's blob when the desktop takes MARF, else in the reply as Base64
	private String readFile(File file, boolean marf) throws JSONException, IOException {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] chunk = new byte[8192];
			// The file is copied in 8 KB chunks until read reports end of file.
			int n;
			while ((n = in.read(chunk)) > 0) read.write(chunk, 0, n);
		} finally {
			in.close();
		}
		byte[] bytes = read.toByteArray();
		// size is sent in both modes. For example, a 10-byte file with MARF replies with size 10
		// and sends the 10 bytes as the blob.
		JSONObject result = new JSONObject().put("size", bytes.length);
		if (marf) mReplyBlob = bytes;
		else result.put("data", Base64.encodeBytes(bytes));
		return new JSONObject().put(UnityConstants.kXMLMainResult, result).toString();
	}

	// the bytes are the request's blob, none for an empty file
	private void writeFile(File file, ByteBuffer blob) throws IOException {
		// Missing parent folders are created first; an existing file is truncated and overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (blob != null) {
				// flip sets the limit to the current position and the position to 0, so the write
				// covers what was put into the buffer.
				blob.flip();
				out.getChannel().write(blob);
			}
		} finally {
			out.close();
		}
	}

	private static int fileStatus(String database) {
		switch (database) {
		case "music": return R.string.sync_status_music;
		case "photos": return R.string.sync_status_photos;
		case "video": return R.string.sync_status_video;
		case "ringtones": return R.string.sync_status_ringtones;
		case "podcasts": return R.string.sync_status_podcasts;
		}
		// Any database other than the five named ones shows the generic folder status.
		return R.string.sync_status_folder;
	}

	private String deviceInfo() throws JSONException {
		JSONObject info = new JSONObject();
		info.put(UnityConstants.kXMLDeviceInfoDeviceID, MissingSyncApp.sDeviceUniqueId);
		info.put(UnityConstants.kXMLDeviceInfoDeviceName, Build.MODEL);
		info.put(UnityConstants.kXMLDeviceInfoBuildType, Build.TYPE);
		info.put(UnityConstants.kXMLDeviceInfoBrand, Build.BRAND);
		info.put(UnityConstants.kXMLDeviceInfoModel, Build.MODEL);
		info.put(UnityConstants.kXMLDeviceInfoGoGadgetGUID, UnityConstants.kXMLEmptyValue);
		info.put(UnityConstants.kXMLDeviceInfoManufacturer, Build.MANUFACTURER);
		info.put(UnityConstants.kXMLDeviceInfoProduct, Build.PRODUCT);
		info.put(UnityConstants.kXMLDeviceInfoAccountEmail, UnityConstants.kXMLEmptyValue);
		info.put(UnityConstants.kXMLDeviceInfoAccountName,
				SyncAccount.sContactAccount == null ? UnityConstants.kXMLEmptyValue : SyncAccount.sContactAccount.name);
		info.put(UnityConstants.kXMLDeviceInfoAccountPassword, UnityConstants.kXMLEmptyValue);
		info.put(UnityConstants.kXMLDeviceInfoUserName, UnityConstants.kXMLEmptyValue);
		// Compression is declared unsupported and MARF supported, so file bytes travel raw as
		// blobs.
		info.put(UnityConstants.kXMLDeviceInfoSupportsCompression, UnityConstants.kXMLFalse);
		info.put(UnityConstants.kXMLDeviceClientBuildNumber, Integer.toString(Prefs.getBuildNumber(MissingSyncApp.context)));
		info.put(UnityConstants.kXMLDeviceOSVersion, Build.VERSION.RELEASE);
		info.put(UnityConstants.kXMLDeviceApplicationIdentifier, MissingSyncApp.context.getPackageName());
		// pSyncPlugins reads "[a, b]": the selected plugins, none when the desktop decides
		info.put(UnityConstants.kXMLPluginIdentifiersToSync, new JSONArray(MissingSyncApp.pSyncPlugins));
		info.put(UnityConstants.kXMLDeviceSupportsMARF, UnityConstants.kXMLTrue);
		info.put(UnityConstants.kXMLDevicePlatform, "android");
		info.put(UnityConstants.kXMLProtocolRevision, UnityConstants.kUnityProtocolVersion);
		return new JSONObject().put(UnityConstants.kXMLMainResult, info).toString();
	}

	//============================================================
	/**
	 * Moves the phone's contacts into our account once per session, on a thread of its own, with
	 * syncState PREPARING_DATA. Returns "more" each time SetWait wakes it before the move is
	 * done, else null.
	 */
	private String prepareContacts() {
		// Skipped once the move has finished this session, or when there is no contact account to
		// move into.
		if (mPrepared || SyncAccount.sContactAccount == null) return null;
		synchronized (mLock) {
			// The thread is started only once per session; later contacts commands just wait on it
			// again.
			if (mPrepThread == null) {
				syncState = "PREPARING_DATA";
				// Holds when the wait began; end and the finish below set it back to 0.
				MissingSyncApp.pSyncWait = System.currentTimeMillis();
				mPrepThread = new Thread() {
					@Override
					public void run() {
						// a model of its own: the models are not re-entrant
						ContactModelV2 model = new ContactModelV2();
						try {
							model.moveContactsToMSAccount();
							model.moveContactGroupsToMSAccount();
						} finally {
							// In finally, so a failed move still marks the move done and wakes the
							// waiter, which then goes on as if prepared.
							synchronized (mLock) {
								mPrepDone = true;
								mLock.notifyAll();
							}
						}
					}
				};
				mPrepThread.start();
			}
			try {
				while (!mPrepDone && !mWaitKick && !mAbort) mLock.wait();
			} catch (InterruptedException e) {
				// answer "more" below
			}
			// A kick answers only one command, so it is cleared and the next contacts command
			// waits again.
			mWaitKick = false;
			// Not done yet, whether woken by SetWait, an abort or an interrupt: reply "more" and
			// wait again on the next contacts command.
			if (!mPrepDone) return UnityConstants.UNITY_SUCCESS_MORE;
		}
		mPrepared = true;
		syncState = "SYNCING";
		MissingSyncApp.pSyncWait = 0;
		return null;
	}

	private void needApp(int messageResId) throws UnityException {
		// Set before throwing so that end reports the missing app instead of the generic errors
		// message.
		mNeedAppRes = messageResId;
		throw new UnityException(text(messageResId), false);
	}

	private boolean isInstalled(Uri uri) {
		// A null client means no provider answers for the URI; a found client is released at once.
		ContentProviderClient client = MissingSyncApp.cr.acquireContentProviderClient(uri);
		if (client == null) return false;
		client.release();
		return true;
	}

	private UnityException notImplemented() {
		return new UnityException(text(R.string.command_not_implemented), false);
	}

	// the desktop's stamp, else the one kept from the last log read, else null for the whole log
	private String logStamp(String database, String cookie) {
		return cookie != null ? cookie : cookies().getString(database, null);
	}

	private static SharedPreferences cookies() {
		return MissingSyncApp.context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
	}

	private static void putCookie(String database, String cookie) {
		// A null cookie is never stored, so the earlier one stays.
		if (cookie != null) cookies().edit().putString(database, cookie).commit();
	}

	private static String reply(String key, String message) {
		// JSONObject.quote escapes the message, so a message containing quotes or backslashes
		// still yields valid JSON.
		return "{\"" + key + "\":" + JSONObject.quote(message) + "}";
	}

	private static String text(int resId) {
		return MissingSyncApp.resources.getString(resId);
	}
}
