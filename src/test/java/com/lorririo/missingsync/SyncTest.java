/*
 * Runs whole sync sessions between the app, as Host runs it, and a Desktop that sends a list of
 * JSON commands and keeps every reply from the phone, in order, in desktop.replies. start builds
 * the Desktop and loads its commands, starts Host with a file of store rows, then sets the USB
 * tether pairing from the desktop's pairing line; sync taps the sync button and waits on a
 * condition. Tests read the replies by index, counting from 0 across all sessions of the test, and
 * check toasts, screen text, activities and the engine's static state.
 */
package com.lorririo.missingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorririo.missingsync.pairing.DesktopNotFound;
import com.lorririo.missingsync.sync.SyncReceiver;
import com.lorririo.provider.Calendar;
import com.lorririo.provider.FliqNotes;
import com.lorririo.provider.FliqTasks;
import com.lorririo.stubs.Desktop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Syncs with the desktop stand-in: the sync button runs a session of the desktop's commands
 * against the phone's stores.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Holds the data and command files that file() writes; each call makes a new file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Host host;
	private Desktop desktop;

	/** The desktop's certificate is trusted before the app sets up https. */
	@BeforeClass
	public static void trustDesktop() throws Exception {
		Desktop.trust();
	}

	@After
	public void tearDown() {
		if (desktop != null) desktop.stop();
		// Both are checked because withoutPairingThereIsNoSync creates no Desktop and
		// aDesktopThatDoesNotAnswerIsNotFound nulls its Desktop after stopping it.
		if (host != null) host.stop();
	}

	private File file(String... lines) throws Exception {
		File f = folder.newFile();
		// Each argument becomes one line, joined with newlines and written as UTF-8.
		Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return f;
	}

	// the app on a phone with these stores, paired with a desktop that serves these commands
	private void start(boolean secure, File data, String... commands) throws Exception {
		// The Desktop is loaded before Host starts, and the pairing is set only once the
		// what's-new dialog is gone; a null data file starts Host with none, as StartApp does
		// without -Ddata, and the assertion stops the test if the app refuses the desktop's line.
		desktop = new Desktop("Office PC", "4711", secure);
		desktop.load(file(commands));
		host = new Host().start(data);
		host.step("tap whats_new_ok");
		assertTrue(MissingSyncApp.pc.setUsbTetherPairing(desktop.pairingLine()));
	}

	// presses the sync button and lets the session run until done
	private void sync(BooleanSupplier done) throws Exception {
		host.step("tap menu_refresh");
		host.until(done);
	}

	private boolean toast(int id) {
		return text(id).equals(ShadowToast.getTextOfLatestToast());
	}

	private String text(int id) {
		return MissingSyncApp.resources.getString(id);
	}

	private JSONObject result(int reply) throws Exception {
		// Reads the "result" object of a reply; replies carrying "error", "fatal" or a plain
		// string result are read straight from desktop.replies instead.
		return new JSONObject(desktop.replies.get(reply)).getJSONObject("result");
	}

	private String shown(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	@Test
	public void syncsEachStoreWithTheDesktop() throws Exception {
		// The rows fill the stores in order, so their ids follow from it: the first raw contact is
		// 1, the one marked deleted is 2, the phone row is data row 2, and the group, the calendar
		// and the event are each 1.
		File data = file(
			"{\"uri\":\"content://com.android.contacts/raw_contacts\",\"values\":{\"account_name\":\"MissingSync\",\"account_type\":\"com.lorririo.missingsync\"}}",
			"{\"uri\":\"content://com.android.contacts/data\",\"values\":{\"raw_contact_id\":\"1\",\"mimetype\":\"vnd.android.cursor.item/name\",\"data2\":\"Grace\",\"data3\":\"Hopper\"}}",
			"{\"uri\":\"content://com.android.contacts/data\",\"values\":{\"raw_contact_id\":\"1\",\"mimetype\":\"vnd.android.cursor.item/phone_v2\",\"data1\":\"555-0100\",\"data2\":\"2\"}}",
			"# deleted on the phone since the last sync",
			"{\"uri\":\"content://com.android.contacts/raw_contacts\",\"values\":{\"account_name\":\"MissingSync\",\"account_type\":\"com.lorririo.missingsync\",\"deleted\":\"1\"}}",
			"{\"uri\":\"content://com.android.contacts/groups\",\"values\":{\"account_name\":\"MissingSync\",\"account_type\":\"com.lorririo.missingsync\",\"title\":\"Navy\"}}",
			"{\"uri\":\"content://com.android.contacts/data\",\"values\":{\"raw_contact_id\":\"1\",\"mimetype\":\"vnd.android.cursor.item/group_membership\",\"data1\":\"1\"}}",
			"{\"uri\":\"content://com.lorririo.calendar/calendars\",\"values\":{\"displayName\":\"Home\",\"sync_events\":\"1\",\"access_level\":\"700\",\"color\":\"255\"}}",
			"{\"uri\":\"content://com.lorririo.calendar/events\",\"values\":{\"calendar_id\":\"1\",\"title\":\"Standup\",\"dtstart\":\"1704103200000\",\"duration\":\"P1800S\",\"eventTimezone\":\"UTC\",\"hasAlarm\":\"1\"}}",
			"{\"uri\":\"content://com.lorririo.calendar/reminders\",\"values\":{\"event_id\":\"1\",\"minutes\":\"10\",\"method\":\"1\"}}",
			"{\"uri\":\"content://com.lorririo.fliqnotes/categories\",\"values\":{\"uuid\":\"nc1\",\"category\":\"Recipes\"}}",
			"{\"uri\":\"content://com.lorririo.fliqnotes/notes\",\"values\":{\"uuid\":\"n1\",\"category\":\"nc1\",\"title\":\"Bread\",\"noteBody\":\"flour, water\"}}",
			"{\"uri\":\"content://com.lorririo.fliqtasks/categories\",\"values\":{\"uuid\":\"tc1\",\"category\":\"Errands\"}}",
			"{\"uri\":\"content://com.lorririo.fliqtasks/tasks\",\"values\":{\"uuid\":\"t1\",\"category\":\"tc1\",\"title\":\"Buy milk\",\"priority\":\"1\"}}",
			"{\"uri\":\"content://call_log/calls\",\"values\":{\"number\":\"555-0199\",\"date\":\"1704067200000\",\"type\":\"2\",\"duration\":\"61\"}}",
			"{\"uri\":\"content://call_log/calls\",\"values\":{\"number\":\"555-0198\",\"date\":\"1600000000000\",\"type\":\"1\",\"duration\":\"5\"}}",
			"{\"uri\":\"content://sms/inbox\",\"values\":{\"address\":\"555-0197\",\"date\":\"1704067200000\",\"body\":\"hello\"}}",
			"{\"uri\":\"content://sms/sent\",\"values\":{\"address\":\"555-0196\",\"date\":\"1600000000000\",\"body\":\"old\"}}");
		// Replies come back in this order: device info at 0, contacts 1 to 11, groups 12 to 14,
		// calendar and events 15 to 18, notes 19 to 22, tasks 23 to 25, and the two logs at 26 and
		// 27.
		start(true, data,
			"{\"command\":\"GET_DEVICE_INFO\"}",
			"{\"command\":\"GET_ALL_IDS\",\"database\":\"contacts\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"contacts\",\"id\":\"1\"}",
			"{\"command\":\"ADD_RECORD\",\"database\":\"contacts\",\"record\":{\"uid\":\"u3\",\"first\":\"Ada\",\"last\":\"Lovelace\",\"phones\":[{\"uid\":\"p1\",\"value\":\"555-0101\",\"type\":\"mobile\"}]}}",
			"{\"command\":\"MODIFY_RECORD\",\"database\":\"contacts\",\"id\":\"1\",\"record\":{\"first\":\"Grace\",\"last\":\"Murray\"}}",
			"{\"command\":\"GET_RECORD\",\"database\":\"contacts\",\"id\":\"1\"}",
			"{\"command\":\"GET_MODIFIED_IDS\",\"database\":\"contacts\"}",
			"{\"command\":\"GET_DELETED_IDS\",\"database\":\"contacts\"}",
			"{\"command\":\"DELETE_RECORD\",\"database\":\"contacts\",\"id\":\"3\"}",
			"{\"command\":\"GET_ALL_IDS\",\"database\":\"contacts\"}",
			"{\"command\":\"CLEAN_AND_PURGE\",\"database\":\"contacts\",\"cookie\":\"c1\"}",
			"{\"command\":\"GET_DELETED_IDS\",\"database\":\"contacts\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"groups\",\"id\":\"1\"}",
			"{\"command\":\"ADD_RECORD\",\"database\":\"groups\",\"record\":{\"name\":\"Math\",\"members\":[\"1\"]}}",
			"{\"command\":\"GET_MODIFIED_IDS\",\"database\":\"groups\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"calendars\",\"id\":\"1\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"events\",\"id\":\"1\"}",
			"{\"command\":\"ADD_RECORD\",\"database\":\"events\",\"record\":{\"uid\":\"e2\",\"x-ms-calendar-id\":\"1\",\"summary\":\"Review\",\"dtstart\":\"20240102090000\",\"dtend\":\"20240102100000\",\"x-wr-timezone\":\"UTC\",\"valarms\":[{\"uid\":\"a1\",\"trigger\":\"-900\"}]}}",
			"{\"command\":\"GET_RECORD\",\"database\":\"events\",\"id\":\"2\"}",
			"{\"command\":\"GET_ALL_IDS\",\"database\":\"notes\",\"of\":\"group\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"notes\",\"id\":\"n1\"}",
			"{\"command\":\"ADD_RECORD\",\"database\":\"notes\",\"record\":{\"summary\":\"Soup\",\"note\":\"leeks\",\"category_name\":\"Recipes\"}}",
			"{\"command\":\"GET_MODIFIED_IDS\",\"database\":\"notes\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"tasks\",\"id\":\"t1\"}",
			"{\"command\":\"ADD_RECORD\",\"database\":\"tasks\",\"record\":{\"summary\":\"Call mom\",\"category_name\":\"Family\"}}",
			"{\"command\":\"GET_ALL_IDS\",\"database\":\"tasks\",\"of\":\"group\"}",
			"{\"command\":\"GET_LOG_ENTRIES\",\"database\":\"call_log\",\"cookie\":\"20230101000000\"}",
			"{\"command\":\"GET_LOG_ENTRIES\",\"database\":\"sms_log\",\"cookie\":\"20230101000000\"}");
		// The Desktop pauses between commands, as stopEndsTheSync also uses, so the session lasts
		// long enough for the screen checks made while it runs.
		desktop.setPause(100);

		host.step("tap menu_refresh");
		// the screen shows the engine's status line while the session runs
		host.until(() -> !MissingSyncApp.up.getStatus().equals("") && shown("lastsync").equals(MissingSyncApp.up.getStatus()));
		// While a session runs the sync button reads stop_label, and once it ends it reads
		// start_label again.
		assertEquals(text(R.string.stop_label), shown("syncBtnTextView"));
		host.until(() -> toast(R.string.sync_complete));
		// the last-sync line shows the sync's time at once, not only on a later refresh
		Date last = new Date(MissingSyncApp.pSyncLast);
		assertTrue(shown("lastsync"), shown("lastsync").startsWith(text(R.string.last_sync) + " "
				+ DateFormat.getTimeFormat(host.activity()).format(last) + ", " + DateFormat.getMediumDateFormat(host.activity()).format(last)));
		// Another second and a half lets the main screen's once-a-second refresh run before the
		// label and notification are checked below.
		host.waitFor(1.5);

		// The 28 commands leave 29 replies; only indexes up to 27 are read below.
		assertEquals(29, desktop.replies.size());
		JSONObject device = result(0);
		assertEquals("com.lorririo.missingsync", device.getString("deviceApplicationIdentifier"));
		assertEquals(0, device.getJSONArray("pluginIdentifiersToSync").length());
		assertEquals("[\"1\"]", result(1).getJSONArray("id").toString());
		JSONObject grace = result(2).getJSONObject("record");
		assertEquals("Hopper", grace.getString("last"));
		// The phone row's data2 of 2 goes out as type "mobile", and its id is the data row's own
		// id, 2, not the contact's.
		assertEquals("{\"value\":\"555-0100\",\"type\":\"mobile\",\"id\":\"2\"}", grace.getJSONArray("phones").getString(0));
		// Adding the record with uid u3 answers with a map from that uid to the new contact's id,
		// 3, which the later DELETE_RECORD uses.
		assertEquals("3", result(3).getJSONObject("record").getString("u3"));
		assertEquals("Murray", result(5).getJSONObject("record").getString("last"));
		assertEquals("[\"1\"]", result(6).getJSONArray("id").toString());
		// Deleted ids list the raw contact stored as deleted; after DELETE_RECORD 3 and
		// CLEAN_AND_PURGE the all-ids list is back to 1, and the next deleted-ids request is
		// answered with an empty string result.
		assertEquals("[\"2\"]", result(7).getJSONArray("id").toString());
		assertEquals("[\"1\"]", result(9).getJSONArray("id").toString());
		assertEquals("", new JSONObject(desktop.replies.get(11)).getString("result"));
		// Group 1's members are the contact its membership row names; ADD_RECORD answers with the
		// new group's id, 2.
		assertEquals("[\"1\"]", result(12).getJSONObject("record").getJSONArray("members").toString());
		assertEquals("2", result(13).getString("id"));
		assertEquals("[\"1\"]", result(14).getJSONArray("id").toString());
		assertEquals("Home", result(15).getJSONObject("record").getString("x-wr-calname"));
		JSONObject standup = result(16).getJSONObject("record");
		// The stored event has a start and a P1800S duration but no end, so dtend is worked out as
		// dtstart plus 1800 seconds, written as fourteen digits in the event's UTC zone.
		assertEquals("20240101103000", standup.getString("dtend"));
		assertEquals("UTC", standup.getString("x-wr-timezone"));
		// A reminder stored as 10 minutes goes out as a trigger in seconds, 10 × 60 = 600,
		// negative for before; the added event's -900 comes back unchanged.
		assertEquals(-600, standup.getJSONArray("valarms").getJSONObject(0).getInt("trigger"));
		JSONObject review = result(18).getJSONObject("record");
		assertEquals("Review", review.getString("summary"));
		assertEquals(-900, review.getJSONArray("valarms").getJSONObject(0).getInt("trigger"));
		assertEquals("[\"nc1\"]", result(19).getJSONArray("id").toString());
		// The note's category uuid nc1 is sent back as that category's name.
		assertEquals("Recipes", result(20).getJSONObject("record").getString("category_name"));
		String soup = result(21).getString("id");
		// The modified notes are the stored n1 and the note just added, whose id is taken from the
		// ADD_RECORD reply.
		assertEquals("[\"n1\",\"" + soup + "\"]", result(22).getJSONArray("id").toString());
		assertEquals("Errands", result(23).getJSONObject("record").getString("category_name"));
		// The task added under the new category name Family leaves two category ids where the
		// stores held one.
		assertEquals(2, result(25).getJSONArray("id").length());
		// A single call entry comes back, 555-0199, and the SMS body is sent under "subj".
		assertEquals("555-0199", result(26).getJSONObject("entry").getString("number"));
		assertEquals("hello", result(27).getJSONObject("entry").getString("subj"));

		assertEquals(text(R.string.start_label), shown("syncBtnTextView"));
		assertTrue(host.screen().contains("notification: \"MissingSync: " + text(R.string.sync_complete)));
		// The history is also written to a file on external storage named by a string resource;
		// each command is logged as its name, database and id, as in "GET_RECORD events 2".
		String history = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				text(R.string.sync_history_file_name)).toPath()), "UTF-8");
		assertTrue(history, history.contains("GET_RECORD events 2\n"));
		assertTrue(history, history.contains(text(R.string.sync_complete) + " at "));
	}

	@Test
	public void syncsOverHttpWhenSecureIsOff() throws Exception {
		// Secure is off on both sides: the Desktop built with false, the secureconnection
		// preference set to false, then the app restarted after the preference steps.
		start(false, null, "{\"command\":\"GET_DEVICE_INFO\"}");
		host.step("pref secureconnection false");
		host.step("pref use_desktop_settings false");
		host.step("restart");
		// After the tap on grid cell 3 with desktop settings off, com.lorririo.contacts is the
		// only plugin the device info lists.
		host.step("tap gridview 3");

		sync(() -> toast(R.string.sync_complete));
		assertEquals("[\"com.lorririo.contacts\"]", result(0).getJSONArray("pluginIdentifiersToSync").toString());
	}

	@Test
	public void stopEndsTheSync() throws Exception {
		start(true, null, "{\"command\":\"GET_DEVICE_INFO\"}", "{\"command\":\"GET_ALL_IDS\",\"database\":\"notes\"}");
		// A pause of 1.5 seconds per command leaves the phone waiting for the second command when
		// the button is tapped again.
		desktop.setPause(1500);
		host.step("tap menu_refresh");
		// the phone waits for the desktop's second command
		host.until(() -> desktop.replies.size() == 1);
		host.step("tap menu_refresh");
		// A tap during a session asks whether to cancel it, and the negative button is the one
		// that stops.
		assertEquals(text(R.string.question_cancel_sync), shadowOf((AlertDialog) host.dialog()).getMessage());
		host.step("button negative");

		host.until(() -> toast(R.string.sync_aborted));
		// The pending command is answered with "fatal" holding the aborted text, making two
		// replies in all, and the engine records the sync as failed.
		assertEquals(2, desktop.replies.size());
		assertEquals(text(R.string.sync_aborted), new JSONObject(desktop.replies.get(1)).getString("fatal"));
		assertFalse(MissingSyncApp.up.wasLastSyncSuccessful());
	}

	@Test
	public void aDesktopThatDoesNotAnswerIsNotFound() throws Exception {
		start(true, null);
		// Stopping it before the tap leaves nothing to answer; the field is then nulled so
		// tearDown does not stop it a second time.
		desktop.stop();
		desktop = null;

		sync(() -> host.activity() instanceof DesktopNotFound);
		assertEquals(text(R.string.desktop_not_found), MissingSyncApp.up.getMessage(false));
	}

	@Test
	public void anAppThatIsNotInstalledIsAskedFor() throws Exception {
		start(true, null);
		// Each row holds a provider authority, the database a command names and the NeedApp mode
		// expected for it.
		String[][] apps = {
			{FliqNotes.AUTHORITY, "notes", "1"},
			{FliqTasks.AUTHORITY, "tasks", "2"},
			{Calendar.AUTHORITY, "events", "0"},
		};
		for (String[] app : apps) {
			// Registering null for the authority leaves no provider, as if the helper app were not
			// installed; each round then loads a new one-command list.
			ShadowContentResolver.registerProviderInternal(app[0], null);
			desktop.load(file("{\"command\":\"GET_ALL_IDS\",\"database\":\"" + app[1] + "\"}"));
			sync(() -> host.activity() instanceof NeedApp);
			assertEquals(Integer.parseInt(app[2]), host.activity().getIntent().getIntExtra(NeedApp.NEED_APP_MODE, -1));
			host.step("back");
		}
		// Replies keep counting across rounds, two per round here, so index 4 is the calendar
		// round's GET_ALL_IDS answer, whose error is the need_fliq_calendar text.
		assertEquals(text(R.string.need_fliq_calendar), new JSONObject(desktop.replies.get(4)).getString("error"));
	}

	@Test
	public void withoutPairingThereIsNoSync() throws Exception {
		host = new Host().start();
		host.step("tap whats_new_ok");

		// Unpaired, the sync button starts no session, leaves the wizard on page 0, shows no
		// toast, and the engine stays ready.
		host.step("tap menu_refresh");
		assertEquals(0, ((ViewFlipper) host.view("content")).getDisplayedChild());
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(MissingSyncApp.up.isReady());

		// with the wizard open on another page, the sync button and the menu's sync keep it open on its first page
		for (String sync : new String[] {"tap menu_refresh", "menu menu_refresh"}) {
			host.step("tap this_app_next_btn");
			host.step(sync);
			assertTrue(sync, ((SlidingDrawer) host.view("slide")).isOpened());
			assertEquals(0, ((ViewFlipper) host.view("content")).getDisplayedChild());
		}
	}

	@Test
	public void aFailedCommandIsAnsweredWithAnErrorAndTheSessionGoesOn() throws Exception {
		// An unknown command, a missing note and a non-numeric event id each get an error reply,
		// and the session still answers the command after them.
		start(true, null,
			"{\"command\":\"FORMAT_DISK\",\"database\":\"notes\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"notes\",\"id\":\"n9\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"events\",\"id\":\"x\"}",
			"{\"command\":\"GET_ALL_IDS\",\"database\":\"notes\"}");

		sync(() -> toast(R.string.sync_errors));
		assertEquals(text(R.string.command_not_implemented), new JSONObject(desktop.replies.get(0)).getString("error"));
		assertEquals("Note not found.", new JSONObject(desktop.replies.get(1)).getString("error"));
		// The event id x does not parse as a number, and the error text carries the exception's
		// class name.
		assertTrue(new JSONObject(desktop.replies.get(2)).getString("error").contains("NumberFormatException"));
		// There are no notes, so GET_ALL_IDS answers with an empty string result rather than an
		// empty list.
		assertEquals("", new JSONObject(desktop.replies.get(3)).getString("result"));
		assertFalse(MissingSyncApp.up.wasLastSyncSuccessful());
		// The errors mark the sync as failed, so pSyncLast keeps the 0 that NewProcess.reset gives
		// it.
		assertEquals(0, MissingSyncApp.pSyncLast);
	}

	@Test
	public void aGroupHasOnlyItsMembersAndAChangedEventItsNewReminderIds() throws Exception {
		// The contact has a group membership row and a note row whose data1 are both "1"; only the
		// membership row may make it a member.
		File data = file(
			"{\"uri\":\"content://com.android.contacts/raw_contacts\",\"values\":{\"account_name\":\"MissingSync\",\"account_type\":\"com.lorririo.missingsync\"}}",
			"{\"uri\":\"content://com.android.contacts/groups\",\"values\":{\"account_name\":\"MissingSync\",\"account_type\":\"com.lorririo.missingsync\",\"title\":\"Navy\"}}",
			"{\"uri\":\"content://com.android.contacts/data\",\"values\":{\"raw_contact_id\":\"1\",\"mimetype\":\"vnd.android.cursor.item/group_membership\",\"data1\":\"1\"}}",
			"# a note whose text is the group's id",
			"{\"uri\":\"content://com.android.contacts/data\",\"values\":{\"raw_contact_id\":\"1\",\"mimetype\":\"vnd.android.cursor.item/note\",\"data1\":\"1\"}}",
			"{\"uri\":\"content://com.lorririo.calendar/calendars\",\"values\":{\"displayName\":\"Home\",\"sync_events\":\"1\"}}",
			"{\"uri\":\"content://com.lorririo.calendar/events\",\"values\":{\"calendar_id\":\"1\",\"title\":\"Standup\",\"dtstart\":\"1704103200000\",\"duration\":\"P1800S\",\"eventTimezone\":\"UTC\"}}");
		start(true, data,
			"{\"command\":\"GET_RECORD\",\"database\":\"groups\",\"id\":\"1\"}",
			"{\"command\":\"MODIFY_RECORD\",\"database\":\"events\",\"id\":\"1\",\"record\":{\"x-wr-timezone\":\"UTC\",\"valarms\":[{\"uid\":\"a2\",\"trigger\":\"-300\"}]}}");

		sync(() -> toast(R.string.sync_complete));
		assertEquals("[\"1\"]", result(0).getJSONObject("record").getJSONArray("members").toString());
		// Modifying event 1 with a reminder of uid a2 answers with valarms as a map from a2 to the
		// new reminder's id, 1.
		assertEquals("1", result(1).getJSONObject("record").getJSONObject("valarms").getString("a2"));
	}

	@Test
	public void cookiesAreKeptAndClearedPerDatabase() throws Exception {
		// CLEAN_AND_PURGE keeps one cookie per database, and the GET_LOG_ENTRIES on call_log
		// leaves a cookie of its own though none was sent with it.
		start(true, null,
			"{\"command\":\"CLEAN_AND_PURGE\",\"database\":\"notes\",\"cookie\":\"n7\"}",
			"{\"command\":\"CLEAN_AND_PURGE\",\"database\":\"events\",\"cookie\":\"e7\"}",
			"{\"command\":\"CLEAN_AND_PURGE\",\"database\":\"calendars\",\"cookie\":\"k7\"}",
			"{\"command\":\"CLEAN_AND_PURGE\",\"database\":\"contacts\",\"cookie\":\"c7\"}",
			"{\"command\":\"GET_LOG_ENTRIES\",\"database\":\"call_log\"}");
		sync(() -> toast(R.string.sync_complete));

		// the calendar app's data is cleared; the host drops the <data> of manifest filters, so
		// the broadcast is handed to the receiver as the phone would
		Application app = RuntimeEnvironment.getApplication();
		// The calendar package's clearing must drop the events and calendars cookies and keep
		// those of notes and contacts.
		new SyncReceiver().onReceive(app, new Intent("com.lorririo.action.CLEAR_COOKIES", Uri.parse("package:com.lorririo.fliqcalendar")));
		desktop.load(file(
			"{\"command\":\"GET_SYNC_COOKIE\",\"database\":\"notes\"}",
			"{\"command\":\"GET_SYNC_COOKIE\",\"database\":\"events\"}",
			"{\"command\":\"GET_SYNC_COOKIE\",\"database\":\"calendars\"}",
			"{\"command\":\"GET_SYNC_COOKIE\",\"database\":\"contacts\"}",
			"{\"command\":\"GET_SYNC_COOKIE\",\"database\":\"call_log\"}"));
		// Twelve replies are six from each session, so the five GET_SYNC_COOKIE answers sit at 6
		// to 10; isReady also waits for the engine to finish.
		sync(() -> desktop.replies.size() == 12 && MissingSyncApp.up.isReady());
		assertEquals("n7", result(6).getString("cookie"));
		assertEquals("", result(7).getString("cookie"));
		assertEquals("", result(8).getString("cookie"));
		assertEquals("c7", result(9).getString("cookie"));
		// The call_log cookie is fourteen digits, the same shape as the cookies
		// syncsEachStoreWithTheDesktop sends with GET_LOG_ENTRIES.
		assertTrue(result(10).getString("cookie").matches("\\d{14}"));
	}
}
