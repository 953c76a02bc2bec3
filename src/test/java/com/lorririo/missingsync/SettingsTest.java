/*
 * Checks the Prefs screen's rows and what each one changes, how SyncReceiver reacts to boot,
 * minute ticks and package broadcasts, and how AccountService binds, all against the app as Host
 * runs it. Each test starts a new Host and dismisses the what's-new dialog; tests that need a
 * desktop get one from pairWithDesktop, and tearDown stops it. Rows are reached by scrolling to
 * and clicking the row that holds a Preference, as a tap would. Static fields of MissingSyncApp
 * and UnityProtocol are read, and at times set, to bring about a state.
 */
package com.lorririo.missingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorririo.missingsync.cui.OtherAppsActivity;
import com.lorririo.missingsync.cui.ReleaseNotes;
import com.lorririo.missingsync.cui.SyncHistory;
import com.lorririo.missingsync.sync.AccountService;
import com.lorririo.missingsync.sync.SyncReceiver;
import com.lorririo.missingsync.unity.UnityProtocol;
import com.lorririo.missingsync.util.ProximityHelper;
import com.lorririo.stubs.Desktop;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The settings screen's jobs, the broadcasts SyncReceiver handles and the account service's
 * binding, driven through Host as the app runs on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Holds the commands file pairWithDesktop writes; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private Desktop desktop;

	/**
	 * Runs once for the class, so the trust is in place before any Host in these tests starts.
	 */
	@BeforeClass
	public static void trustDesktop() throws Exception {
		Desktop.trust();
	}

	@Before
	public void start() throws Exception {
		host = new Host().start();
		host.step("tap whats_new_ok");
	}

	@After
	public void stop() {
		if (desktop != null) desktop.stop();
		host.stop();
	}

	//============================================================
	// the settings screen

	@Test
	public void settingsOpenFromTheMenuWithTheirRows() throws Exception {
		openSettings();
		assertEquals(text(R.string.menu_prefs), host.activity().getTitle().toString());
		// The build_version summary must equal the versionName the package manager reports for the
		// app itself.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				pref("build_version").getSummary().toString());

		// Each of these rows opens its own activity; back leaves each one, and the last back must
		// land on Prefs again.
		tapPref("release_notes");
		assertEquals(ReleaseNotes.class, host.activity().getClass());
		assertEquals(text(R.string.release_notes_text), shown("release_notes_text"));
		host.step("back");
		tapPref("sync_history");
		assertEquals(SyncHistory.class, host.activity().getClass());
		assertEquals(text(R.string.sync_history_text), shown("sync_history_text"));
		host.step("back");
		tapPref("other_apps");
		assertEquals(OtherAppsActivity.class, host.activity().getClass());
		host.step("back");
		assertEquals(Prefs.class, host.activity().getClass());
	}

	@Test
	public void turningSecureSyncOffWarnsUntilToldNotTo() throws Exception {
		assertTrue(MissingSyncApp.pc.setUsbTetherPairing("{\"name\":\"Office PC\",\"address\":\"127.0.0.1:1\"}"));
		openSettings();
		CheckBoxPreference secure = (CheckBoxPreference) pref("secureconnection");
		assertTrue(secure.isChecked());

		// Tapping the checked row to turn secure sync off opens a warning instead of changing it;
		// its positive "enable" button keeps the row checked.
		tapPref("secureconnection");
		AlertDialog warning = (AlertDialog) host.dialog();
		assertNotNull(warning);
		assertEquals(text(R.string.disable_label), warning.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(text(R.string.enable_label), warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		host.step("button positive");
		assertTrue(secure.isChecked());

		tapPref("secureconnection");
		// With dont_show_again ticked, the negative "disable" button turns secure sync off both in
		// the row and in Prefs.getSecure.
		host.step("tap dont_show_again");
		assertTrue(((CheckBox) host.view("dont_show_again")).isChecked());
		host.step("button negative");
		assertFalse(secure.isChecked());
		assertFalse(Prefs.getSecure());

		// Turning it back on shows no warning; turning it off again shows none either, because the
		// choice not to be asked was kept, and the stored value is off once more.
		tapPref("secureconnection");
		assertTrue(secure.isChecked());
		tapPref("secureconnection");
		assertNull(host.dialog());
		assertFalse(Prefs.getSecure());
	}

	@Test
	public void proximityChoiceSetsTheNextSync() throws Exception {
		openSettings();
		tapPref("proximity");
		host.step("pick 1"); // 15 minutes
		assertEquals(text(R.string.proximity_15m), pref("proximity").getSummary().toString());
		assertEquals(15, Prefs.getProximityInterval());
		// pSyncNext is set at the moment of the choice, so the window is above 14 and at most 15
		// minutes: a pick at time t gives t + 900000, and any delay under a minute before the
		// clock is read here keeps the difference above 840000.
		long next = MissingSyncApp.pSyncNext - System.currentTimeMillis();
		assertTrue(String.valueOf(next), next > 14 * 60000L && next <= 15 * 60000L);
		// Taken before leaving Settings so the main screen's lastsync line can be matched against
		// the same text.
		String date = ProximityHelper.getNextSyncDate();
		host.step("back");
		assertTrue(shown("lastsync"), shown("lastsync").contains(text(R.string.next_sync) + " " + date));

		openSettings();
		tapPref("proximity");
		// Off shows proximity_off both in the summary and after next_sync on the main screen, and
		// isTimeToSync then reports false.
		host.step("pick 0"); // off
		assertEquals(text(R.string.proximity_off), pref("proximity").getSummary().toString());
		host.step("back");
		assertTrue(shown("lastsync"), shown("lastsync").contains(text(R.string.next_sync) + " " + text(R.string.proximity_off)));
		assertFalse(ProximityHelper.isTimeToSync());
	}

	@Test
	public void desktopSettingsHideThePluginToggles() throws Exception {
		// The first grid cell starts hidden; each tap on usedesktopsettings flips it, seen only
		// after the main screen's next refresh.
		assertFalse(cellShown());
		openSettings();
		tapPref("usedesktopsettings");
		host.step("back");
		host.waitFor(1.5); // the main screen refreshes once a second
		assertTrue(cellShown());

		openSettings();
		tapPref("usedesktopsettings");
		host.step("back");
		host.waitFor(1.5);
		assertFalse(cellShown());
	}

	@Test
	public void syncWithoutTonesPostsNoNoticeAndFillsTheHistory() throws Exception {
		pairWithDesktop();
		openSettings();
		tapPref("synctones");
		assertFalse(Prefs.getSyncNotify());
		host.step("back");

		host.step("tap menu_refresh");
		// A completed sync still toasts with tones off, but leaves the notification manager with
		// nothing posted.
		host.until(() -> text(R.string.sync_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		openSettings();
		tapPref("sync_history");
		String history = shown("sync_history_text");
		// The history starts with the app's version line, then logs the session's start and its
		// commands, here the single GET_DEVICE_INFO.
		assertTrue(history, history.startsWith("Missing Sync version: "));
		assertTrue(history, history.contains("Starting sync at "));
		assertTrue(history, history.contains("GET_DEVICE_INFO"));
	}

	@Test
	public void pairWhileUnpairedSendsTheMainScreenToTheWizard() throws Exception {
		// Marks the phone as having paired before while pc holds no pairing, the case in which the
		// wifi_pair row hands over to the main screen's wizard on the key page with the key field
		// focused.
		host.step("pref have_paired true");
		openSettings();
		tapPref("wifi_pair");
		assertEquals(MissingSync.class, host.activity().getClass());
		assertEquals(6, ((ViewFlipper) host.view("content")).getDisplayedChild());
		assertTrue(host.view("pairRequest_pair_edit").isFocused());

		// back from pairing, the next settings screen turns WiFi sync on
		openSettings();
		assertEquals("true", host.activity().getIntent().getStringExtra("setWiFi"));
	}

	//============================================================
	// SyncReceiver

	@Test
	public void bootRegistersTheMinuteTickWhenProximityIsOn() throws Exception {
		// Counted before the boot, so receivers registered earlier are part of the base; a boot
		// with proximity on adds exactly one.
		int ticks = tickReceivers();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ticks + 1, tickReceivers());

		// With proximity 0 a second boot registers none, so the count stays one above the base
		// rather than two.
		host.step("pref proximity 0");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ticks + 1, tickReceivers());
	}

	@Test
	public void minuteTickRunsADueProximitySync() throws Exception {
		pairWithDesktop();
		// A pSyncNext one second in the past makes the proximity sync due at the next tick.
		MissingSyncApp.pSyncNext = System.currentTimeMillis() - 1000;

		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.until(() -> text(R.string.sync_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(desktop.replies.get(0).contains("pluginIdentifiersToSync"));
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(text(R.string.sync_complete), notice.tickerText.toString());
		// After the session the next sync time has moved past now.
		assertTrue(MissingSyncApp.pSyncNext > System.currentTimeMillis());
	}

	@Test
	public void helperAppDataGoingAwayClearsItsCookies() throws Exception {
		SharedPreferences cookies = app.getSharedPreferences("unity_sync_cookies", Context.MODE_PRIVATE);
		// One cookie per helper app; each broadcast below must clear only the one whose package
		// its data names.
		cookies.edit().putString("notes", "n").putString("tasks", "t").putString("calendars", "c").commit();

		// an update replaces the package but keeps its data
		broadcastWithData(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse(SyncReceiver.mPackageFliqNotes)));
		assertEquals("n", cookies.getString("notes", null));
		// Only with EXTRA_DATA_REMOVED set does a removal clear the notes cookie; the tasks cookie
		// stays.
		broadcastWithData(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse(SyncReceiver.mPackageFliqNotes))
				.putExtra(Intent.EXTRA_DATA_REMOVED, true));
		assertNull(cookies.getString("notes", null));
		assertEquals("t", cookies.getString("tasks", null));

		// Clearing the tasks app's data clears its cookie; the app's own CLEAR_COOKIES action does
		// the same for the calendar package.
		broadcastWithData(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse(SyncReceiver.mPackageFliqTasks)));
		assertNull(cookies.getString("tasks", null));
		assertEquals("c", cookies.getString("calendars", null));

		broadcastWithData(new Intent("com.lorririo.action.CLEAR_COOKIES", Uri.parse(SyncReceiver.mPackageFliqCalendar)));
		assertNull(cookies.getString("calendars", null));
	}

	@Test
	public void tickRestartsAPreparationWaitingOverAMinute() throws Exception {
		final int[] kicks = { 0 };
		// Puts in an engine that only counts SetWait calls, so the tick's restart is seen without
		// running a session; the finally block puts back the sync state, the wait time and the
		// real instance for the tests after this one.
		MissingSyncApp.up = new UnityProtocol() {
			@Override
			public void SetWait() {
				kicks[0]++;
			}
		};
		String state = UnityProtocol.syncState;
		UnityProtocol.syncState = "PREPARING_DATA";
		try {
			// Thirty seconds of waiting is under the minute the tick allows, so nothing restarts;
			// at 61 seconds the tick calls SetWait once and restarts the wait clock, checked as
			// less than five seconds old.
			MissingSyncApp.pSyncWait = System.currentTimeMillis() - 30000;
			broadcast(new Intent(Intent.ACTION_TIME_TICK));
			assertEquals(0, kicks[0]);

			MissingSyncApp.pSyncWait = System.currentTimeMillis() - 61000;
			broadcast(new Intent(Intent.ACTION_TIME_TICK));
			assertEquals(1, kicks[0]);
			assertTrue(System.currentTimeMillis() - MissingSyncApp.pSyncWait < 5000);
		} finally {
			UnityProtocol.syncState = state;
			MissingSyncApp.pSyncWait = 0;
			MissingSyncApp.up = UnityProtocol.getInstance();
		}
	}

	//============================================================
	// the account authenticator service

	@Test
	public void accountServiceBindsOnlyForTheAuthenticator() throws Exception {
		// One service instance answers the authenticator intent with the authenticator binder, the
		// same object both times, and any other action, here the sync adapter's, with null.
		AccountService service = Robolectric.buildService(AccountService.class).create().get();
		IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
		assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
		assertEquals(binder, service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		assertNull(service.onBind(new Intent("android.content.SyncAdapter")));
	}

	//============================================================
	// the phone paired with a desktop that asks for the device's info
	private void pairWithDesktop() throws Exception {
		// A secure Desktop with a single GET_DEVICE_INFO command; setUsbTetherPairing must accept
		// its pairing line, or the test fails here rather than during the sync.
		desktop = new Desktop("Office PC", "4711", true);
		File commands = folder.newFile("commands");
		Files.write(commands.toPath(), "{\"command\":\"GET_DEVICE_INFO\"}".getBytes("UTF-8"));
		desktop.load(commands);
		assertTrue(MissingSyncApp.pc.setUsbTetherPairing(desktop.pairingLine()));
	}

	private void openSettings() throws Exception {
		host.step("menu settings");
		assertEquals(Prefs.class, host.activity().getClass());
	}

	private Preference pref(String key) {
		return ((PreferenceActivity) host.activity()).findPreference(key);
	}

	// taps the row of that preference, as a user would
	private void tapPref(String key) throws Exception {
		// Walks the list until its item is this very Preference; setSelection scrolls that row
		// into view and the wait lets the list lay out, so getChildAt with the position less the
		// first visible one finds the row's view for the click.
		ListView list = ((PreferenceActivity) host.activity()).getListView();
		int position = 0;
		while (list.getItemAtPosition(position) != pref(key)) position++;
		list.setSelection(position);
		host.step("wait 0");
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		host.step("wait 0");
	}

	private String shown(String idName) {
		return ((TextView) host.view(idName)).getText().toString();
	}

	private boolean cellShown() {
		return ((GridView) host.view("gridview")).getChildAt(0).isShown();
	}

	private String text(int id) {
		return app.getString(id);
	}

	private void broadcast(Intent intent) throws Exception {
		app.sendBroadcast(intent);
		host.step("wait 0");
	}

	// Robolectric gives a manifest receiver only the actions of its filters, not their data, so a
	// broadcast with data goes as the system sends it: to a new instance of each receiver whose
	// filter in the manifest matches
	private void broadcastWithData(Intent intent) throws Exception {
		// Class.forName needs the receiver's class name from the resolved info and a public
		// no-argument constructor; every matching receiver gets a new instance of its own.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		host.step("wait 0");
	}

	private int tickReceivers() {
		int n = 0;
		// Counts only SyncReceiver registrations whose filter has TIME_TICK.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof SyncReceiver && w.intentFilter.hasAction(Intent.ACTION_TIME_TICK)) n++;
		return n;
	}
}
