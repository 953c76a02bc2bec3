/*
 * Drives the app through Host as a user would, pairing it with a Desktop that holds the key "4711"
 * and checking the drawer, toasts, keyboard, Settings rows and the pairing state kept in
 * MissingSyncApp's static fields. Every test gets a new Desktop and Host in setUp, which also
 * dismisses the what's-new dialog, and tearDown stops both. host.step takes one text command such
 * as "tap <id>", "type <id> <text>", "wait <seconds>" or "menu <id>" and returns a note. The
 * helpers read the views and preferences of whichever activity Host has in front when they are
 * called.
 */
package com.lorririo.missingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.ViewFlipper;

import com.lorririo.missingsync.pairing.PairingClient;
import com.lorririo.stubs.Desktop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Pairing with the desktop stand-in through the wizard in the drawer, and unpairing in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	private Host host;
	private Desktop desktop;

	@Before
	public void setUp() throws Exception {
		// The third argument is the flag SyncTest.start passes on as secure; here it is false.
		desktop = new Desktop("Office PC", "4711", false);
		host = new Host().start();
		host.step("tap whats_new_ok");
	}

	@After
	public void tearDown() {
		desktop.stop();
		host.stop();
	}

	// through the wizard to the key page, as for WiFi
	private void toKeyPage() throws Exception {
		// Opens the drawer and walks the wizard's pages in this order, picking WiFi; each step
		// must give back an empty note, and the step's own text is the assertion message, so a
		// failure names the step.
		for (String step : new String[] {"tap handle", "tap this_app_next_btn", "tap this_app_yes_btn", "tap ready_wifi_btn", "tap ready_wifi_next_btn"})
			assertEquals(step, "", host.step(step));
		// Child 6 of the flipper is the page with the key field; the failure tests compare against
		// it to see that the wizard came back there.
		assertEquals(6, flipper().getDisplayedChild());
	}

	private boolean drawerOpen() {
		return ((SlidingDrawer) host.view("slide")).isOpened();
	}

	private boolean keyboardShown() {
		return shadowOf((InputMethodManager) host.activity().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	private ViewFlipper flipper() {
		return (ViewFlipper) host.view("content");
	}

	private String text(int id) {
		return MissingSyncApp.resources.getString(id);
	}

	private Preference preference(String key) {
		return ((PreferenceActivity) host.activity()).findPreference(key);
	}

	// a tap on the preference's row in the settings list
	private void click(String key) throws Exception {
		// Finds the settings row whose adapter item is this very Preference object and clicks it
		// by position with no view; a key with no row clicks nothing, and the wait step still
		// runs.
		ListView list = ((PreferenceActivity) host.activity()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference(key)) list.performItemClick(null, i, list.getAdapter().getItemId(i));
		host.step("wait 0");
	}

	@Test
	public void pairsWithTheKeyTheDesktopShows() throws Exception {
		toKeyPage();
		desktop.offerPairing();
		// The key typed is the one given to the Desktop in setUp.
		host.step("type pairRequest_pair_edit 4711");
		host.step("tap pair_pair_btn");
		// the tap returns at once: the keyboard goes only once the pairing has had its time
		assertTrue(keyboardShown());
		host.step("wait 3");
		assertFalse(keyboardShown());

		assertTrue(MissingSyncApp.pIsPaired);
		assertFalse(drawerOpen());
		assertEquals(text(R.string.pairing_info) + " Office PC", ShadowToast.getTextOfLatestToast());
		host.step("menu settings");
		assertEquals(text(R.string.bt_sync_with) + " Office PC", preference("wificonnection").getSummary());
		assertTrue(preference("wificonnection").isEnabled());

		// a new process reads the pairing from the preferences
		PairingClient before = MissingSyncApp.pc;
		// Nulling PairingClient.sInstance and pIsPaired makes the restart build both again from
		// stored preferences; left in place, the old values would pass the checks below and prove
		// nothing, and assertNotSame then shows a new client was made.
		Field instance = PairingClient.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		MissingSyncApp.pIsPaired = false;
		host.step("restart");
		assertNotSame(before, MissingSyncApp.pc);
		assertTrue(MissingSyncApp.pIsPaired);
		assertEquals("Office PC", MissingSyncApp.pc.getPairingName());
		// The regex keeps only the value of "address" in the desktop's pairing line, so a line
		// holding "address":"A" gives A, which the rebuilt client must have read back.
		assertEquals(desktop.pairingLine().replaceAll(".*\"address\":\"([^\"]*)\".*", "$1"), MissingSyncApp.pc.getPairingAddress());
	}

	@Test
	public void pairsWithEnter() throws Exception {
		toKeyPage();
		desktop.offerPairing();
		host.step("type pairRequest_pair_edit 4711");
		host.step("enter");
		host.step("wait 3");

		assertTrue(MissingSyncApp.pc.isPaired());
		assertTrue(MissingSyncApp.pIsPaired);
		assertFalse(drawerOpen());
	}

	@Test
	public void aWrongOrMissingKeyOrNoDesktopLeavesThePhoneUnpaired() throws Exception {
		toKeyPage();
		desktop.offerPairing();
		// 4712 is not the key the Desktop was given, which ends in the pairing_protocol_err toast.
		host.step("type pairRequest_pair_edit 4712");
		host.step("enter");
		// the drawer closes at once; the key page comes back once the pairing has had its time
		assertFalse(drawerOpen());
		host.step("wait 3");
		assertFalse(MissingSyncApp.pIsPaired);
		assertEquals(text(R.string.pairing_protocol_err), ShadowToast.getTextOfLatestToast());
		assertTrue(drawerOpen());
		assertEquals(6, flipper().getDisplayedChild());

		// With no text after the id the field is left empty, which gives the no_temp_key toast.
		host.step("type pairRequest_pair_edit");
		host.step("enter");
		host.step("wait 3");
		assertFalse(MissingSyncApp.pIsPaired);
		assertEquals(text(R.string.no_temp_key), ShadowToast.getTextOfLatestToast());
		assertTrue(drawerOpen());

		// the desktop has sent its line already: nobody answers now
		host.step("type pairRequest_pair_edit 4711");
		host.step("enter");
		host.step("wait 3");
		assertFalse(MissingSyncApp.pc.isPaired());
		assertEquals(text(R.string.pairing_server_unreachable), ShadowToast.getTextOfLatestToast());
		assertTrue(drawerOpen());
		assertEquals(6, flipper().getDisplayedChild());
	}

	@Test
	public void unpairsInSettings() throws Exception {
		toKeyPage();
		desktop.offerPairing();
		host.step("type pairRequest_pair_edit 4711");
		host.step("tap pair_pair_btn");
		host.step("wait 3");
		assertTrue(MissingSyncApp.pIsPaired);

		host.step("menu settings");
		// On a paired phone a tap on the pairing row asks for confirmation; the positive button
		// unpairs, clears pIsPaired and disables the WiFi connection row with the no-device
		// summary.
		click("wifi_pair");
		assertEquals(text(R.string.unpair_text), shadowOf((AlertDialog) host.dialog()).getMessage());
		host.step("button positive");
		assertFalse(MissingSyncApp.pc.isPaired());
		assertFalse(MissingSyncApp.pIsPaired);
		assertEquals(text(R.string.device_unpaired), ShadowToast.getTextOfLatestToast());
		assertFalse(preference("wificonnection").isEnabled());
		assertEquals(text(R.string.wifi_no_device), preference("wificonnection").getSummary());

		// a sync now asks for the key again
		host.step("back");
		// With no pairing left, the sync button sends the drawer to the key page instead of
		// starting a session, and the engine stays ready.
		host.step("tap menu_refresh");
		assertEquals(6, flipper().getDisplayedChild());
		assertTrue(MissingSyncApp.up.isReady());
	}
}
