/*
 * Runs the app under Robolectric against a scripted desktop that plays JSON commands, one per line
 * of a file. The desktop keeps the app's replies, and any blobs, by command index. Each test calls
 * start or builds a Host itself, then drives the app with host.step text commands and waits with
 * host.until; tearDown stops both sides. Bluetooth is chosen by bonding a named device and setting
 * the bluetoothconnection and bluetoothName preferences. WiFi is chosen by pairing through
 * setUsbTetherPairing, and with both set up the app offers a chooser.
 */
package com.lorririo.missingsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.ViewFlipper;

import com.lorririo.stubs.Desktop;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Bluetooth sync with the desktop stand-in over the host's radio, the chooser between WiFi and
 * Bluetooth, and the file plugins' commands with their bytes as MARF blobs.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFilesTest {
	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards. It holds the song, the command
	 * files and the Music and Ringtones files written by tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both are set by start, or by a test itself. One of them stays null if a test never creates
	 * it or fails first.
	 */
	private Host host;
	private Desktop desktop;
	// a song on the desktop, every byte value once
	private final byte[] song = new byte[256];

	/**
	 * Runs once, before any test in the class opens a connection to a desktop.
	 */
	@BeforeClass
	public static void trustDesktop() throws Exception {
		Desktop.trust();
	}

	@After
	public void tearDown() {
		// The null checks let tearDown run after bluetoothToggleTakesTheBondedDesktop, which never
		// creates a desktop, and after a failure inside start.
		if (desktop != null) desktop.stop();
		if (host != null) host.stop();
	}

	// the app, with the desktop "Office" serving these commands and a song in its folder
	private void start(File data, String... commands) throws Exception {
		// The cast wraps values of 128 and up to negatives, for example 200 becomes -56. Comparing
		// the whole array therefore catches any byte changed in transit.
		for (int i = 0; i < song.length; i++) song[i] = (byte) i;
		File music = new File(folder.getRoot(), "Music");
		music.mkdirs();
		Files.write(new File(music, "song.mp3").toPath(), song);
		// "Office" is the name that bluetoothOn bonds and that the syncing toasts are expected to
		// show.
		desktop = new Desktop("Office", "4711", true);
		desktop.load(commands(commands));
		host = new Host();
		host.desktop = desktop;
		// data may be null. Otherwise it holds one JSON line per provider insert, each giving a
		// uri and its values.
		host.start(data);
		// The what's-new dialog is dismissed first, so the steps of each test begin on the main
		// screen.
		host.step("tap whats_new_ok");
	}

	/**
	 * Lines are joined with "\n", with no trailing newline. Each call makes a new temporary file,
	 * so a second load, as in chooserOffersWiFiAndBluetooth, does not reuse the first one.
	 */
	private File commands(String... lines) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return f;
	}

	// Bluetooth sync with the bonded desktop, as Settings' toggle chooses it
	private void bluetoothOn() throws Exception {
		// The names after "bluetooth" become the bonded devices; the bare "bluetooth" step in the
		// first test leaves none.
		host.step("bluetooth Office");
		// Sets the preferences directly instead of tapping the toggle, which
		// bluetoothToggleTakesTheBondedDesktop covers.
		host.step("pref bluetoothconnection true");
		host.step("pref bluetoothName Office");
	}

	/**
	 * Only the latest toast is compared, so host.until polls this check until the expected toast
	 * is the newest one.
	 */
	private boolean toast(int id) {
		return text(id).equals(ShadowToast.getTextOfLatestToast());
	}

	private String text(int id) {
		return MissingSyncApp.resources.getString(id);
	}

	/**
	 * Reply n answers the nth loaded command; for example reply(1) is the GET_RECORD in
	 * syncsOverBluetooth.
	 */
	private JSONObject reply(int n) throws Exception {
		return new JSONObject(desktop.replies.get(n));
	}

	/**
	 * The phone side of a transfer, as opposed to folder's root.
	 */
	private File onPhone(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	//============================================================
	@Test
	public void bluetoothToggleTakesTheBondedDesktop() throws Exception {
		// No data and no desktop here: only the preference screen is exercised.
		host = new Host().start();
		host.step("tap whats_new_ok");

		// With no bonded devices, the tap shows an alert with bt_no_devices_avail and leaves the
		// toggle off.
		host.step("bluetooth");
		CheckBoxPreference toggle = openSettings();
		tapToggle(toggle);
		assertEquals(text(R.string.bt_no_devices_avail), shadowOf((AlertDialog) host.dialog()).getMessage());
		assertFalse(toggle.isChecked());
		assertEquals(text(R.string.bt_no_device), toggle.getSummary().toString());
		host.step("back");
		host.step("back");

		// With exactly one named bonded device, the tap takes it without a chooser and saves its
		// name.
		host.step("bluetooth Office");
		toggle = openSettings();
		tapToggle(toggle);
		assertNull(host.dialog());
		assertTrue(toggle.isChecked());
		assertEquals(text(R.string.bt_sync_with) + " Office", toggle.getSummary().toString());
		assertEquals("Office", MissingSyncApp.pc.getBluetoothName());
		host.step("back");

		host.step("bluetooth Headset Laptop");
		// a bonded device whose name is not known yet is not offered
		BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:FF");
		shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		bonded.add(nameless);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		toggle = openSettings();
		// The toggle is still on from Office, so this first tap only turns it off.
		tapToggle(toggle);
		assertFalse(toggle.isChecked());
		// Two named devices now give a chooser; the nameless third is left out, so the count is 2.
		tapToggle(toggle);
		AlertDialog chooser = (AlertDialog) host.dialog();
		assertEquals(text(R.string.bt_choose_desktop), shadowOf(chooser).getTitle().toString());
		assertEquals("Headset", chooser.getListView().getItemAtPosition(0));
		assertEquals("Laptop", chooser.getListView().getItemAtPosition(1));
		assertEquals(2, chooser.getListView().getCount());
		// Index 1 is Laptop, the second entry.
		host.step("pick 1");
		assertNull(host.dialog());
		assertTrue(toggle.isChecked());
		assertEquals(text(R.string.bt_sync_with) + " Laptop", toggle.getSummary().toString());
		assertEquals("Laptop", MissingSyncApp.pc.getBluetoothName());
	}

	// the settings screen from the menu, and its Bluetooth toggle
	private CheckBoxPreference openSettings() throws Exception {
		host.step("menu settings");
		// The key matches the preference that bluetoothOn sets.
		return (CheckBoxPreference) ((PreferenceActivity) host.activity()).findPreference("bluetoothconnection");
	}

	// taps the toggle's row, as a user would
	private void tapToggle(CheckBoxPreference toggle) throws Exception {
		// The row is found by identity, because the toggle's position depends on the layout of the
		// settings screen.
		ListView list = ((PreferenceActivity) host.activity()).getListView();
		int position = 0;
		while (list.getItemAtPosition(position) != toggle) position++;
		// Here the step must answer with an empty string; any other text fails the test.
		assertEquals("", host.step("tap list " + position));
	}

	@Test
	public void syncsOverBluetooth() throws Exception {
		// Seeds raw contact 1 with the name Grace Hopper, so GET_RECORD id 1 has a record to
		// return.
		File data = commands(
			"{\"uri\":\"content://com.android.contacts/raw_contacts\",\"values\":{\"account_name\":\"MissingSync\",\"account_type\":\"com.lorririo.missingsync\"}}",
			"{\"uri\":\"content://com.android.contacts/data\",\"values\":{\"raw_contact_id\":\"1\",\"mimetype\":\"vnd.android.cursor.item/name\",\"data2\":\"Grace\",\"data3\":\"Hopper\"}}");
		start(data,
			"{\"command\":\"GET_DEVICE_INFO\"}",
			"{\"command\":\"GET_RECORD\",\"database\":\"contacts\",\"id\":\"1\"}",
			"{\"command\":\"ADD_RECORD\",\"database\":\"contacts\",\"record\":{\"uid\":\"u2\",\"first\":\"Ada\",\"last\":\"Lovelace\"}}",
			"{\"command\":\"WRITE_FILE\",\"database\":\"music\",\"path\":\"Music/song.mp3\"}",
			"{\"command\":\"READ_FILE\",\"database\":\"music\",\"path\":\"Music/song.mp3\",\"use_marf_if_possible\":\"TRUE\"}");
		bluetoothOn();

		host.step("tap menu_refresh");
		host.until(() -> toast(R.string.sync_complete));

		assertTrue(ShadowToast.showedToast(text(R.string.syncing_bt) + " Office..."));
		// Six replies are expected although five commands were loaded.
		assertEquals(6, desktop.replies.size());
		assertEquals("com.lorririo.missingsync", reply(0).getJSONObject("result").getString("deviceApplicationIdentifier"));
		assertEquals("Hopper", reply(1).getJSONObject("result").getJSONObject("record").getString("last"));
		// The ADD_RECORD reply maps uid u2 to "2", the row after the seeded contact 1.
		assertEquals("2", reply(2).getJSONObject("result").getJSONObject("record").getString("u2"));
		assertEquals("", reply(3).getString("result"));
		assertArrayEquals(song, Files.readAllBytes(onPhone("Music/song.mp3").toPath()));
		assertEquals(256, reply(4).getJSONObject("result").getInt("size"));
		// READ_FILE with use_marf_if_possible sends the 256 bytes as the blob at index 4. The
		// WRITE_FILE at index 3 has no blob and returns an empty result.
		assertArrayEquals(song, desktop.blobs.get(4));
		assertNull(desktop.blobs.get(3));
		// A completed sync records its time in pSyncLast.
		assertTrue(MissingSyncApp.pSyncLast > 0);
	}

	@Test
	public void aBondedDeviceWithoutTheDesktopIsNotConnected() throws Exception {
		// Headset is bonded but does not answer as the desktop. The sync fails with
		// sync_bluetooth_connect_failed, and the desktop never replies.
		start(null, "{\"command\":\"GET_DEVICE_INFO\"}");
		host.step("bluetooth Headset");
		host.step("pref bluetoothconnection true");
		host.step("pref bluetoothName Headset");

		host.step("tap menu_refresh");
		host.until(() -> toast(R.string.sync_bluetooth_connect_failed));
		assertFalse(MissingSyncApp.up.wasLastSyncSuccessful());
		assertEquals(0, desktop.replies.size());
	}

	@Test
	public void chooserOffersWiFiAndBluetooth() throws Exception {
		start(null, "{\"command\":\"GET_DEVICE_INFO\"}");
		// A WiFi pairing together with Bluetooth on makes menu_refresh ask which method to use.
		assertTrue(MissingSyncApp.pc.setUsbTetherPairing(desktop.pairingLine()));
		bluetoothOn();

		host.step("tap menu_refresh");
		AlertDialog chooser = (AlertDialog) host.dialog();
		assertEquals(text(R.string.bt_choose_method), shadowOf(chooser).getTitle().toString());
		assertEquals(2, chooser.getListView().getCount());
		assertEquals("WiFi", chooser.getListView().getItemAtPosition(0));
		assertEquals("Bluetooth", chooser.getListView().getItemAtPosition(1));
		// Index 1 is Bluetooth; this one command still gives two replies.
		host.step("pick 1");
		host.until(() -> toast(R.string.sync_complete));
		assertTrue(ShadowToast.showedToast(text(R.string.syncing_bt) + " Office..."));
		assertEquals(2, desktop.replies.size());

		desktop.load(commands("{\"command\":\"GET_DEVICE_INFO\"}"));
		host.step("tap menu_refresh");
		// Index 0 is WiFi; the wait ends at four replies in total and the app ready again.
		host.step("pick 0");
		host.until(() -> desktop.replies.size() == 4 && MissingSyncApp.up.isReady());
		assertTrue(ShadowToast.showedToast(text(R.string.syncing_wifi) + " Office..."));

		// the wizard open on its second page, and the pairing gone while the chooser is open
		host.step("tap handle");
		host.step("tap this_app_next_btn");
		ViewFlipper wizard = (ViewFlipper) host.view("content");
		assertEquals(1, wizard.getDisplayedChild());
		assertEquals("", host.step("menu menu_refresh"));
		// Unpairing while the chooser is open means picking WiFi finds no pairing. Nothing is sent
		// and no toast appears, but the wizard returns to page 0 and the drawer closes.
		MissingSyncApp.pc.unpair();
		int toasts = ShadowToast.shownToastCount();
		host.step("pick 0");
		host.waitFor(1);
		assertEquals(0, wizard.getDisplayedChild());
		assertFalse(((SlidingDrawer) host.view("slide")).isOpened());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(4, desktop.replies.size());
	}

	@Test
	public void musicFilesTravelAsBlobsAndWrittenRingtonesAreScanned() throws Exception {
		start(null,
			"{\"command\":\"GET_DEVICE_INFO\"}",
			"{\"command\":\"WRITE_FILE\",\"database\":\"music\",\"path\":\"Music/song.mp3\"}",
			"{\"command\":\"LIST_FOLDER\",\"database\":\"music\",\"path\":\"Music\"}",
			"{\"command\":\"READ_FILE\",\"database\":\"music\",\"path\":\"Music/old.mp3\",\"use_marf_if_possible\":\"TRUE\"}",
			"{\"command\":\"READ_FILE\",\"database\":\"music\",\"path\":\"Music/old.mp3\"}",
			"{\"command\":\"DELETE_FILE\",\"database\":\"music\",\"path\":\"Music/old.mp3\"}",
			"{\"command\":\"LIST_FOLDER\",\"database\":\"music\",\"path\":\"Albums\"}",
			"{\"command\":\"WRITE_FILE\",\"database\":\"ringtones\",\"path\":\"Ringtones/bell.ogg\"}",
			"{\"command\":\"WRITE_FILE\",\"database\":\"music\",\"path\":\"Music/mix.m3u\"}");
		// Playlist file on the desktop side; WRITE_FILE on Music/mix.m3u copies it to the phone.
		Files.write(new File(folder.getRoot(), "Music/mix.m3u").toPath(), "song.mp3\n".getBytes("UTF-8"));
		new File(folder.getRoot(), "Ringtones").mkdirs();
		Files.write(new File(folder.getRoot(), "Ringtones/bell.ogg").toPath(), new byte[] { 1, 2, 3 });
		// Includes 0 and -1, so a text or signed-byte conversion on the way would change the
		// bytes.
		byte[] old = { 'o', 'l', 'd', 0, -1 };
		onPhone("Music").mkdirs();
		Files.write(onPhone("Music/old.mp3").toPath(), old);
		assertTrue(MissingSyncApp.pc.setUsbTetherPairing(desktop.pairingLine()));
		// With desktop settings off, after the restart and the tap on grid item 5, reply 0 lists
		// only the music plugin.
		host.step("pref use_desktop_settings false");
		host.step("restart");
		host.step("tap gridview 5");

		host.step("tap menu_refresh");
		// The LIST_FOLDER on Albums fails with "Folder not found.", so the sync ends with
		// sync_errors rather than sync_complete.
		host.until(() -> toast(R.string.sync_errors));

		assertEquals("[\"com.lorririo.music\"]", reply(0).getJSONObject("result").getJSONArray("pluginIdentifiersToSync").toString());
		assertArrayEquals(song, Files.readAllBytes(onPhone("Music/song.mp3").toPath()));
		JSONArray listed = reply(2).getJSONObject("result").getJSONArray("entry");
		assertEquals(2, listed.length());
		// The listing order isn't fixed, so the song's entry is picked by name.
		JSONObject entry = listed.getJSONObject(listed.getJSONObject(0).getString("name").equals("song.mp3") ? 0 : 1);
		assertEquals(256, entry.getInt("size"));
		assertEquals("FALSE", entry.getString("folder"));
		// The same file goes as a blob when MARF is asked for, and as Base64 in the reply's data
		// otherwise, with no blob then.
		assertArrayEquals(old, desktop.blobs.get(3));
		assertArrayEquals(old, Base64.decode(reply(4).getJSONObject("result").getString("data")));
		assertNull(desktop.blobs.get(4));
		assertEquals("", reply(5).getString("result"));
		assertFalse(onPhone("Music/old.mp3").exists());
		assertEquals("Folder not found.", reply(6).getString("error"));
		// Nine commands give ten replies.
		assertEquals(10, desktop.replies.size());

		// the next tick has the media scanner pick up the new ringtone and playlist
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.step("wait 0");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(onPhone("Ringtones/bell.ogg").getPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(onPhone("Music/mix.m3u").getPath()));
	}
}
