package com.lorririo.missingsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorririo.stubs.Desktop;
import com.lorririo.stubs.Stores;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Set;
import java.util.UUID;

/**
 * The app in its host, Robolectric, as a phone runs it: the phone's state and stores are set up,
 * the application class from the manifest is running (Robolectric creates it before a test) and
 * MissingSync is launched. Steps act on the screen as a user would; screen() tells what it shows.
 * An activity that the app starts is built and shown in front; one that finishes is taken away and
 * its result handed to the one below; an intent that another app handles shows that app until
 * Back. StartApp and the tests use the same methods.
 *
 * Steps (one a line):
 *   tap ID             tap the view with that R.id name (a real touch at its centre)
 *   tap ID N           tap item N of the list or grid ID, e.g. tap gridview 3
 *   type ID TEXT       type TEXT into the field ID
 *   back | enter       press Back or Enter (Enter goes to the focused view)
 *   menu ID            choose the menu item ID
 *   button positive|negative|neutral   press that button of the open dialog
 *   pick N             pick item N of the open dialog's list
 *   wait SECONDS       let that much time pass, running what background threads post
 *   recreate           the screen is created anew (as on turning the phone)
 *   restart            the app is closed and started again, as a new process
 *   pref KEY VALUE     set a default preference (true/false, else text) without the UI
 *   install market     install an app that opens market: links
 *   desktop pair       the desktop offers pairing to the phone for 10 s (as its user asks it to)
 *   bluetooth NAME...  the phone's Bluetooth is on, bonded with devices of these names; the one
 *                      named as the desktop answers the phone's connections with its sessions
 */
public class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	// the request code each activity on the stack was started with, -1 for none
	private final List<Integer> requests = new ArrayList<Integer>();
	// an intent that another app handles, shown in front of this app until Back
	private Intent outside = null;
	private ShadowActivity starts = null;
	private int toastsSeen = 0;
	/** The desktop stand-in that the steps' "desktop pair" acts on, if there is one. */
	Desktop desktop = null;
	// the desktop's side of the phone's Bluetooth connections
	private volatile Thread radio = null;
	// the desktop program's service record, which the phone connects to
	private static final UUID DESKTOP_SERVICE = UUID.fromString("a65a1c28-47ea-453f-a632-404b5a84ef0b");

	//============================================================
	public Host start() throws Exception {
		return start(null);
	}

	/** Sets the phone up, fills the stores from data (if not null) and launches MissingSync. */
	public Host start(File data) throws Exception {
		phone();
		Stores.register();
		if (data != null) Stores.load(data);
		launch();
		return this;
	}

	// what a phone has and Robolectric doesn't by default
	private void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

		// an intent that no installed app handles fails, as on a phone
		shadowOf(app).checkActivities(true);
	}

	/** An app that opens market: links, as on a phone with a market app. */
	public void installMarket() {
		ComponentName market = new ComponentName("market.app", "market.app.Store");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
	}

	private void launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MissingSync.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		show(main, -1);
		settle();
	}

	/**
	 * The phone's Bluetooth is on and bonded with devices of these names. When one is the
	 * desktop's, each connection the phone makes is joined to a session of the desktop; else a
	 * connection fails, as no device offers the desktop's service. The host has one RFCOMM socket
	 * for every device, made anew here after each connection.
	 */
	public void bluetooth(String... names) throws IOException {
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", i));
			shadowOf(device).setName(names[i]);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(device);
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(bonded);
		shadowOf(adapter).setEnabled(true);
		stopRadio();
		ShadowBluetoothDevice.reset();
		if (bonded.isEmpty()) return;
		final BluetoothDevice any = bonded.iterator().next();
		if (desktop == null || !Arrays.asList(names).contains(desktop.name)) {
			any.createRfcommSocketToServiceRecord(DESKTOP_SERVICE).close();
			return;
		}
		final Desktop answers = desktop;
		radio = new Thread() {
			@Override
			public void run() {
				try {
					while (radio == this) {
						ShadowBluetoothDevice.reset();
						BluetoothSocket socket = any.createRfcommSocketToServiceRecord(DESKTOP_SERVICE);
						// what the phone writes goes out at once, as over the air
						PipedInputStream fromPhone = new PipedInputStream();
						shadowOf(socket).setOutputStream(new PipedOutputStream(fromPhone) {
							@Override
							public void write(byte[] b, int off, int len) throws IOException {
								super.write(b, off, len);
								flush();
							}
						});
						while (!socket.isConnected()) Thread.sleep(50);
						answers.bluetoothSession(fromPhone, shadowOf(socket).getInputStreamFeeder());
					}
				} catch (InterruptedException | IOException e) {
					// the phone's Bluetooth is off
				}
			}
		};
		radio.start();
	}

	private void stopRadio() {
		Thread off = radio;
		radio = null;
		if (off != null) off.interrupt();
	}

	/** Closes every screen, so that no refresh thread is left running. */
	public void stop() {
		stopRadio();
		boolean front = outside == null;
		outside = null;
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> ac = stack.remove(stack.size() - 1);
			requests.remove(requests.size() - 1);
			if (front) ac.pause().stop();
			front = false;
			ac.destroy();
		}
		idle();
	}

	//============================================================
	/** The activity in front, or null when another app or the home screen is shown. */
	public Activity activity() {
		if (outside != null || stack.isEmpty()) return null;
		return stack.get(stack.size() - 1).get();
	}

	/** The view with that R.id name on the screen in front (an open dialog first). */
	public View view(String idName) {
		int id = id(idName);
		Dialog d = dialog();
		if (d != null && d.findViewById(id) != null) return d.findViewById(id);
		Activity a = activity();
		return a == null ? null : a.findViewById(id);
	}

	public SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	//============================================================
	/** Runs one step; returns a note when the step could do nothing, else "". */
	public String step(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 3);
		String note = "";
		switch (w[0]) {
		case "tap":
			note = w.length > 2 ? tapItem(w[1], Integer.parseInt(w[2])) : tap(w[1]);
			break;
		case "type":
			note = type(w[1], w.length > 2 ? w[2] : "");
			break;
		case "back":
			note = back();
			break;
		case "enter":
			note = key(KeyEvent.KEYCODE_ENTER);
			break;
		case "menu":
			note = menu(w[1]);
			break;
		case "button":
			note = button(w[1]);
			break;
		case "pick":
			note = pick(Integer.parseInt(w[1]));
			break;
		case "wait":
			waitFor(Double.parseDouble(w[1]));
			break;
		case "recreate":
			recreate();
			break;
		case "restart":
			restart();
			break;
		case "pref":
			pref(w[1], w.length > 2 ? w[2] : "");
			break;
		case "desktop":
			if (desktop == null || !"pair".equals(w[1])) throw new IllegalArgumentException("no desktop to " + line);
			desktop.offerPairing();
			break;
		case "bluetooth":
			String[] names = line.trim().split("\\s+");
			bluetooth(Arrays.copyOfRange(names, 1, names.length));
			break;
		case "install":
			if (!"market".equals(w[1])) throw new IllegalArgumentException("install what? " + line);
			installMarket();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
		settle();
		return note;
	}

	private String tap(String idName) {
		View v = view(idName);
		if (v == null) return idName + " is not on this screen";
		if (!v.isShown()) return idName + " is not shown";
		settle();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		touch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		return "";
	}

	private void touch(View v, MotionEvent e) {
		Dialog d = dialog();
		if (d != null && v.getRootView() == d.getWindow().getDecorView()) d.dispatchTouchEvent(e);
		else activity().dispatchTouchEvent(e);
		e.recycle();
	}

	private String tapItem(String idName, int position) {
		View v = view(idName);
		if (!(v instanceof AdapterView)) return idName + " is not a list on this screen";
		AdapterView<?> list = (AdapterView<?>) v;
		if (position < 0 || position >= list.getCount()) return idName + " has no item " + position;
		if (list.getChildAt(position - list.getFirstVisiblePosition()) == null) {
			// scrolled to it, as a user would
			list.setSelection(position);
			settle();
		}
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		if (!list.isShown() || item == null || !item.isShown()) return idName + " item " + position + " is not shown";
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		return "";
	}

	private String type(String idName, String text) {
		View v = view(idName);
		if (!(v instanceof EditText) || !v.isShown()) return idName + " is not a field shown on this screen";
		v.requestFocus();
		((EditText) v).setText(text);
		return "";
	}

	private String back() {
		if (outside != null) {
			outside = null;
			stack.get(stack.size() - 1).restart().resume();
			return "";
		}
		if (activity() == null) return "the app is not on screen";
		return key(KeyEvent.KEYCODE_BACK);
	}

	// a key press (down and up) to the open dialog, else to the activity and its focused view
	private String key(int code) {
		long t = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0);
		KeyEvent up = new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0);
		Dialog d = dialog();
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else if (activity() != null) {
			activity().dispatchKeyEvent(down);
			activity().dispatchKeyEvent(up);
		} else return "the app is not on screen";
		return "";
	}

	private String menu(String idName) {
		Activity a = activity();
		if (a == null) return "the app is not on screen";
		Menu m = menu(a);
		MenuItem item = m == null ? null : m.findItem(id(idName));
		if (item == null || !item.isVisible() || !item.isEnabled()) return "the menu has no item " + idName;
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return "";
	}

	// the options menu as the window built it
	private Menu menu(Activity a) {
		return shadowOf(a).getOptionsMenu();
	}

	private String button(String which) {
		Dialog d = dialog();
		if (!(d instanceof AlertDialog)) return "no dialog with buttons is open";
		int b = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
				: which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
				: which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
		if (b == 0) throw new IllegalArgumentException("button positive|negative|neutral, not " + which);
		View v = ((AlertDialog) d).getButton(b);
		if (v == null || !v.isShown()) return "the dialog has no " + which + " button";
		v.performClick();
		return "";
	}

	private String pick(int n) {
		Dialog d = dialog();
		if (!(d instanceof AlertDialog) || ((AlertDialog) d).getListView() == null) return "no dialog with a list is open";
		if (n < 0 || n >= ((AlertDialog) d).getListView().getCount()) return "the dialog's list has no item " + n;
		ShadowAlertDialog sd = shadowOf((AlertDialog) d);
		sd.clickOnItem(n);
		return "";
	}

	/** Lets time pass until done holds, 30 s at most; fails with the screen if it never does. */
	public void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) waitFor(0.1);
		org.junit.Assert.assertTrue(screen(), done.getAsBoolean());
	}

	/** Lets seconds pass, both for the app's threads and for the main looper's clock. */
	public void waitFor(double seconds) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (System.nanoTime() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			follow();
		}
	}

	private void recreate() {
		if (activity() == null) return;
		stack.get(stack.size() - 1).recreate();
	}

	// The app is closed and started again: its process ends, with its receiver, and a new one
	// starts.
	private void restart() {
		stop();
		app.unregisterReceiver(MissingSyncApp.br);
		NewProcess.reset();
		app.onCreate();
		launch();
	}

	private void pref(String key, String value) {
		SharedPreferences.Editor ed = prefs().edit();
		if (value.equals("true") || value.equals("false")) ed.putBoolean(key, Boolean.parseBoolean(value));
		else ed.putString(key, value);
		ed.commit();
	}

	//============================================================
	// Runs what the main looper has due, lets a sliding drawer come to rest (5 s at most) and
	// follows the activities that were started or finished meanwhile.
	private void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			if (!follow() && (activity() == null || !moving(activity().getWindow().getDecorView()))) return;
		}
	}

	private static boolean moving(View v) {
		if (v instanceof SlidingDrawer && ((SlidingDrawer) v).isMoving()) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (moving(((ViewGroup) v).getChildAt(i))) return true;
		return false;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// one change of the foreground activity; false when there is none
	private boolean follow() {
		if (starts != null) {
			ShadowActivity.IntentForResult next = starts.getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(app).getNextStartedActivity(); // the same start, in the other list
				show(next.intent, next.requestCode);
				return true;
			}
		}
		Activity a = activity();
		if (a != null && a.isFinishing()) {
			close();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void show(Intent intent, int request) {
		// the activity in front, unless another app already covers it
		ActivityController<? extends Activity> below = outside != null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) below.pause();
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(app.getPackageName())) {
			outside = intent;
		} else {
			Class<? extends Activity> cls;
			try {
				cls = (Class<? extends Activity>) Class.forName(c.getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no activity class " + c.getClassName(), e);
			}
			outside = null;
			ActivityController<? extends Activity> ac = Robolectric.buildActivity(cls, intent).setup();
			if (starts == null) starts = shadowOf(ac.get());
			stack.add(ac);
			requests.add(request);
		}
		if (below != null) below.stop();
	}

	// the activity in front finished: the one below comes back, with the result it asked for
	private void close() {
		ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
		int request = requests.remove(requests.size() - 1);
		top.pause();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.restart();
			if (request >= 0) {
				ShadowActivity finished = shadowOf(top.get());
				shadowOf(below.get()).callOnActivityResult(request, finished.getResultCode(), finished.getResultIntent());
			}
			below.resume();
		}
		top.stop().destroy();
	}

	//============================================================
	/** What the screen shows: the activity in front, its texts, an open dialog, toast, notification. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		Activity a = activity();
		if (outside != null) {
			s.append("screen: another app (").append(outside.getAction()).append(' ').append(outside.getData()).append(")\n");
		} else if (a == null) {
			s.append("screen: home (the app is not on screen)\n");
		} else {
			s.append("screen: ").append(a.getClass().getSimpleName()).append('\n');
			views(a.getWindow().getDecorView(), "  ", s);
			Menu m = menu(a);
			StringBuilder items = new StringBuilder();
			for (int i = 0; m != null && i < m.size(); i++)
				if (m.getItem(i).isVisible()) items.append(' ').append(name(m.getItem(i).getItemId()));
			if (items.length() > 0) s.append("  menu:").append(items).append('\n');
			Dialog d = dialog();
			if (d != null) dialog(d, s);
		}
		if (ShadowToast.getLatestToast() != null) {
			s.append("toast: \"").append(ShadowToast.getTextOfLatestToast()).append('"');
			if (ShadowToast.shownToastCount() > toastsSeen) s.append(" (new)");
			s.append('\n');
			toastsSeen = ShadowToast.shownToastCount();
		}
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		if (!all.isEmpty()) {
			Notification n = all.get(all.size() - 1);
			s.append("notification: \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
		}
		return s.toString();
	}

	/** The dialog open in front of the activity, or null. */
	public Dialog dialog() {
		Activity a = activity();
		Dialog open = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && owner(d.getContext()) == a) open = d;
		return a == null ? null : open;
	}

	private static Activity owner(Context c) {
		while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	private void dialog(Dialog d, StringBuilder s) {
		if (d instanceof AlertDialog) {
			ShadowAlertDialog sd = shadowOf((AlertDialog) d);
			s.append("  dialog: ");
			if (sd.getTitle() != null && sd.getTitle().length() > 0) s.append('"').append(sd.getTitle()).append("\" ");
			if (sd.getMessage() != null) s.append('"').append(sd.getMessage()).append("\" ");
			ListView list = ((AlertDialog) d).getListView();
			if (list != null) {
				s.append("items:");
				for (int i = 0; i < list.getCount(); i++) s.append(' ').append(i).append(" \"").append(list.getItemAtPosition(i)).append('"');
				s.append(' ');
			}
			String[] names = { "positive", "negative", "neutral" };
			int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
			for (int i = 0; i < 3; i++) {
				View b = ((AlertDialog) d).getButton(which[i]);
				if (b != null && b.isShown()) s.append(names[i]).append(" \"").append(((TextView) b).getText()).append("\" ");
			}
			s.append('\n');
			if (sd.getView() != null) views(sd.getView(), "    ", s);
		} else {
			s.append("  dialog:\n");
			views(d.getWindow().getDecorView(), "    ", s);
		}
	}

	// the shown texts under v, one a line, with the drawers, pages and lists that hold them
	private void views(View v, String indent, StringBuilder s) {
		if (!v.isShown() && !(v instanceof SlidingDrawer)) return;
		if (v instanceof SlidingDrawer) {
			s.append(indent).append(name(v.getId())).append(": drawer ").append(((SlidingDrawer) v).isOpened() ? "open" : "closed").append('\n');
		} else if (v instanceof ViewAnimator) {
			ViewAnimator f = (ViewAnimator) v;
			s.append(indent).append(name(v.getId())).append(": page ").append(f.getDisplayedChild()).append(" of ").append(f.getChildCount()).append('\n');
		} else if (v instanceof AbsListView) {
			AdapterView<?> list = (AdapterView<?>) v;
			s.append(indent).append(name(v.getId())).append(": ").append(list.getCount()).append(" items");
			int shown = 0;
			for (int i = 0; i < list.getChildCount(); i++) {
				View item = list.getChildAt(i);
				if (!item.isShown()) continue;
				StringBuilder t = new StringBuilder();
				texts(item, t);
				s.append(shown++ == 0 ? ": " : " | ").append(list.getFirstVisiblePosition() + i).append(' ').append(t.toString().trim());
			}
			if (shown == 0) s.append(", none shown");
			s.append('\n');
			return;
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0 || v instanceof EditText) {
				s.append(indent).append(name(v.getId())).append(": ");
				if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? "[x] " : "[ ] ");
				s.append('"').append(t.getText()).append('"');
				if (v instanceof EditText) s.append(" (field").append(v.isFocused() ? ", focused)" : ")");
				s.append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), indent, s);
		}
	}

	// the texts of a list item, with its check mark
	private void texts(View v, StringBuilder s) {
		if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? "[x] " : "[ ] ");
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (((ViewGroup) v).getChildAt(i).isShown()) texts(((ViewGroup) v).getChildAt(i), s);
	}

	// an R.id name of the app, else of the platform (as "list" of a settings screen)
	private int id(String idName) {
		try {
			return R.id.class.getField(idName).getInt(null);
		} catch (ReflectiveOperationException e) {
			try {
				return android.R.id.class.getField(idName).getInt(null);
			} catch (ReflectiveOperationException e2) {
				throw new IllegalArgumentException("no R.id." + idName);
			}
		}
	}

	private String name(int id) {
		if (id == View.NO_ID || (id >>> 24) == 0) return "-";
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "-";
		}
	}
}
