/*
 * Checks that MissingSync starts and that its main screen works, by sending Host the same step
 * lines the start command uses and then asserting on the activity in front, its views and the
 * stored settings. Before each test a new Host sets up the phone and launches the app, which first
 * shows What's new, so most tests press Back or tap its OK to reach the main screen. After each
 * test Host closes every screen. The helpers at the end read the grid cells, the pairing drawer
 * and the drawer's page from the screen in front.
 */
package com.lorririo.missingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorririo.missingsync.cui.About;
import com.lorririo.missingsync.cui.OtherAppsActivity;
import com.lorririo.missingsync.cui.WhatsNew;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.sync.SyncReceiver;
import com.lorririo.missingsync.ui.ClickPanelItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app starts and its main screen works, driven through Host as the start command drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Host host;

	@Before
	public void start() throws Exception {
		// start() with no data file skips loading the stores, so every test begins from empty
		// stores and default preferences.
		host = new Host().start();
	}

	@After
	public void stop() {
		// Destroys every activity left on the stack and idles the main looper, so nothing from
		// this test runs into the next one.
		host.stop();
	}

	@Test
	public void appStartsOnTheMainScreen() throws Exception {
		// the application's onCreate ran whole
		assertNotNull(MissingSyncApp.settings);
		assertTrue(MissingSyncApp.pSyncNext > 0);
		assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.lorririo.missingsync").length);
		assertNotNull(SyncAccount.sContactAccount);
		boolean tick = false;
		// Any one SyncReceiver whose filter takes the minute tick is enough, so the flag is OR-ed
		// over all registered receivers.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			tick |= w.broadcastReceiver instanceof SyncReceiver && w.intentFilter.hasAction(Intent.ACTION_TIME_TICK);
		assertTrue(tick);

		// Back finishes What's new, and Host then closes it and resumes MissingSync below it.
		host.step("back"); // What's new
		assertEquals(MissingSync.class, host.activity().getClass());
		// The count is the adapter's, which takes in cells that are hidden, as the default
		// settings make item 3 present but not shown.
		assertEquals(13, ((GridView) host.view("gridview")).getCount());
		assertEquals(host.activity().getString(R.string.start_label), ((TextView) host.view("syncBtnTextView")).getText().toString());
		String line = ((TextView) host.view("lastsync")).getText().toString();
		// Only the start, one middle part and the end of the line are fixed strings, so only those
		// are checked.
		assertTrue(line, line.startsWith(host.activity().getString(R.string.last_sync) + " " + host.activity().getString(R.string.proximity_never)));
		assertTrue(line, line.contains(host.activity().getString(R.string.next_sync)));
		assertTrue(line, line.endsWith(host.activity().getString(R.string.use_device_settings_instruction)));
	}

	@Test
	public void cellsTogglePluginsUnlessTheDesktopChooses() throws Exception {
		host.step("back");
		// the desktop's settings are the default: cells hidden, every plugin off
		assertEquals("gridview item 3 is not shown", host.step("tap gridview 3"));
		assertEquals("[]", MissingSyncApp.settings.getString("syncPlugins", null));

		// The preference is written without the UI, and the restart that follows makes the app
		// start afresh with it.
		host.step("pref use_desktop_settings false");
		host.step("restart");
		host.step("tap gridview 3");
		// Tapping cell 3 checks it and stores the contacts plugin, giving the list
		// [com.lorririo.contacts].
		assertTrue(cell(3).isChecked());
		assertEquals("[com.lorririo.contacts]", MissingSyncApp.settings.getString("syncPlugins", null));
		// Cell 3 is unchecked and cell 1 checked; both states must still hold after the next
		// restart.
		host.step("tap gridview 3");
		host.step("tap gridview 1");
		host.step("restart");
		assertTrue(cell(1).isChecked());
		assertFalse(cell(3).isChecked());

		// With the desktop choosing again, the cells are hidden and cell 1's stored value and the
		// plugin list are cleared.
		host.step("pref use_desktop_settings true");
		host.step("restart");
		assertFalse(cell(1).isShown());
		assertFalse(MissingSyncApp.mThumbVal[1]);
		assertEquals("[]", MissingSyncApp.settings.getString("syncPlugins", null));
	}

	@Test
	public void pairingWizardMovesBetweenPages() throws Exception {
		host.step("back");
		host.step("tap handle");
		assertTrue(drawer().isOpened());
		assertEquals(0, page());
		String[] taps = { "this_app_next_btn", "this_app_no_btn", "no_desk_prev_btn", "this_app_yes_btn", "ready_bt_btn",
				"ready_bt_prev_btn", "ready_wifi_btn", "ready_wifi_next_btn" };
		// pages[i] is the flipper page expected after taps[i]; for example, No on page 1 goes to
		// page 2, and Prev there goes back to page 1.
		int[] pages = { 1, 2, 1, 3, 4, 3, 5, 6 };
		for (int i = 0; i < taps.length; i++) {
			host.step("tap " + taps[i]);
			assertEquals(taps[i], pages[i], page());
		}
		assertTrue(host.view("pairRequest_pair_edit").isFocused());

		// Back with the drawer open closes the drawer and resets it to page 0 while MissingSync
		// stays in front.
		host.step("back");
		assertFalse(drawer().isOpened());
		assertEquals(0, page());
		assertEquals(MissingSync.class, host.activity().getClass());

		host.step("tap handle");
		host.step("tap this_app_next_btn");
		host.step("tap this_app_no_btn");
		host.step("tap no_desk_close_btn");
		assertFalse(drawer().isOpened());
		assertEquals(0, page());

		// the page that was open is shown again when the screen is created anew
		host.step("tap handle");
		host.step("tap this_app_next_btn");
		host.step("recreate");
		assertTrue(drawer().isOpened());
		assertEquals(1, page());
	}

	@Test
	public void menuOpensAboutAndOtherAppsAndWhatsNewComesOncePerBuild() throws Exception {
		assertEquals(WhatsNew.class, host.activity().getClass());
		host.step("tap whats_new_ok");
		assertEquals(MissingSync.class, host.activity().getClass());

		host.step("menu about");
		assertEquals(About.class, host.activity().getClass());
		host.step("back");
		host.step("menu other_apps");
		assertEquals(OtherAppsActivity.class, host.activity().getClass());
		host.step("back");
		// Without a market app, other_apps opens the app's own screen; with one installed, the
		// same item shows another app until Back.
		host.step("install market");
		host.step("menu other_apps");
		assertTrue(host.screen(), host.screen().startsWith("screen: another app (android.intent.action.VIEW market:"));
		host.step("back");
		assertEquals(MissingSync.class, host.activity().getClass());

		host.step("restart");
		assertEquals(MissingSync.class, host.activity().getClass());
	}

	@Test
	public void ratingIsAskedForOnTheTenthLaunchUntilNever() throws Exception {
		host.step("tap whats_new_ok");
		// Starting from 8, the first restart shows no reminder and the second, the tenth launch,
		// does.
		host.prefs().edit().putInt("rating_reminder_launches", 8).commit();
		host.step("restart");
		assertNull(host.view("rating_reminder_title"));
		host.step("restart");
		assertNotNull(host.view("rating_reminder_title"));

		host.step("tap rating_reminder_no");
		// After No, the count is put back to 9, yet the next launch still shows no reminder.
		host.prefs().edit().putInt("rating_reminder_launches", 9).commit();
		host.step("restart");
		assertNull(host.view("rating_reminder_title"));
	}

	private ClickPanelItemView cell(int position) {
		// getChildAt counts from the first visible item, so this matches the grid position only
		// while the grid is not scrolled.
		return (ClickPanelItemView) ((GridView) host.view("gridview")).getChildAt(position);
	}

	private SlidingDrawer drawer() {
		return (SlidingDrawer) host.view("slide");
	}

	private int page() {
		return ((ViewFlipper) host.view("content")).getDisplayedChild();
	}
}
