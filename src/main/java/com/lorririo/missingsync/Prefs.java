/*
 * Builds the app's settings screen from the settings XML resource and wires its entries for
 * Bluetooth, WiFi pairing, secure sync, proximity, desktop settings, history, release notes and
 * other apps to click and change handlers in this activity. onCreate fills in titles, summaries
 * and enabled states from the shared preferences and from MissingSyncApp.pc. Later clicks update
 * those same preference objects: directly, through confirmation dialogs, or by finishing with a
 * result. Most checkbox state lands in the default SharedPreferences. The static getters read it
 * back from there for code outside this screen.
 */
package com.lorririo.missingsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorririo.missingsync.cui.ReleaseNotes;
import com.lorririo.missingsync.cui.SyncHistory;
import com.lorririo.missingsync.unity.UnityConnection;
import com.lorririo.missingsync.util.ProximityHelper;
import com.lorririo.test.Config;

import java.util.ArrayList;

/**
 * Acts as the click listener for most entries, and as the click and cancel listener of the
 * Bluetooth device-choice dialog.
 */
public class Prefs extends PreferenceActivity implements Preference.OnPreferenceClickListener, DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	private static final String TAG = "PreferenceActivity";

	static final String KEY_RELEASE_NOTES = "release_notes";
	static final String KEY_OTHER_APPS = "other_apps";
	static final String KEY_SECURE_SYNC = "secureconnection";
	static final String KEY_SYNC_HISTORY = "sync_history";
	static final String KEY_WIFI_PAIR = "wifi_pair";
	static final String KEY_BUILD_NUMBER = "build_version";
	static final String LAST_PLUGINS_SYNCD = "com.lorririo.missingsync.contacts";

	private static final String OPT_USE_DESKTOP = "usedesktopsettings";
	/**
	 * Separate from OPT_USE_DESKTOP. The checkbox persists under its own key, and
	 * onPreferenceClick mirrors its state under this key as well.
	 */
	private static final String PREF_KEY_USE_DESKTOP_SETTING = "use_desktop_settings";

	private static final String OPT_BT = "bluetoothconnection";
	private static final boolean OPT_BT_DEF = false;
	private static final String OPT_WIFI = "wificonnection";
	private static final boolean OPT_WIFI_DEF = true;
	private static final String OPT_PROXIMITY = "proximity";
	/**
	 * Kept as a string because ListPreference stores its value as a string. getProximityInterval
	 * parses it back to an int.
	 */
	private static final String OPT_PROXIMITY_DEF = "60";
	private static final String PREF_KEY_DONT_REMIND_SECURE_SYNC = "dont_remind_secure_sync";

	private static final String OPT_SYNCTONE = "synctones";
	private static final boolean OPT_SYNCTONE_DEF = true;
	/**
	 * Same key as the secure-sync checkbox, so getSecure returns whatever that checkbox last
	 * persisted.
	 */
	private static final String OPT_SECURE = KEY_SECURE_SYNC;
	private static final boolean OPT_SECURE_DEF = true;
	Preference mReleaseNotes;
	Preference mOtherApps;
	Preference mSyncHistory;
	Preference mWiFiPair;
	Preference mSecureConnection;
	Preference mUseDesktopSettings;
	
	/**
	 * Filled once in onCreate. The Bluetooth branch of onPreferenceClick and the device-choice
	 * onClick both index into it, so the dialog's item order must match this list.
	 */
	private ArrayList<String> mBluetoothDevices;
	/**
	 * Set before the Bluetooth choice dialog opens, so onClick and onCancel know which checkbox to
	 * update.
	 */
	private Preference currentPreference;
	private ListPreference mProximityPref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Config.V) Log.v(TAG, "onCreate: START");
		super.onCreate(savedInstanceState);
		
		// Must come before any findPreference call, since every lookup below searches the
		// hierarchy loaded here.
		addPreferencesFromResource(R.xml.settings);
		setTitle(MissingSyncApp.resources.getText(R.string.menu_prefs).toString());
		setTitleColor(0xFF2298F4);
		
		// Setup BT settings
		CheckBoxPreference btToggle = (CheckBoxPreference)findPreference(OPT_BT);
		UnityConnection uc = UnityConnection.getInstance(MissingSyncApp.context);
		// Bonded device names are read here only. Devices bonded while this screen stays open are
		// not seen until it is recreated.
		mBluetoothDevices = uc.getBluetoothBondedDeviceList();
		btToggle.setOnPreferenceClickListener(this);
		btToggle.setEnabled(true);
		// The summary names the stored Bluetooth device when one is set and shows the no-device
		// text otherwise.
		if( MissingSyncApp.pc.getBluetoothName() != null )
			btToggle.setSummary(MissingSyncApp.resources.getText(R.string.bt_sync_with).toString()+" "+MissingSyncApp.pc.getBluetoothName());
		else
			btToggle.setSummary(MissingSyncApp.resources.getText(R.string.bt_no_device).toString());

		// Setup WiFi pair settings
		mWiFiPair = findPreference(KEY_WIFI_PAIR);
		mSecureConnection = findPreference(KEY_SECURE_SYNC);
		CheckBoxPreference WifiToggle = (CheckBoxPreference)findPreference(OPT_WIFI);
		WifiToggle.setOnPreferenceClickListener(this);
		
		// A non-null pairing name is treated as paired. It enables the WiFi toggle and secure sync
		// and turns the pair entry into an unpair entry.
		if( MissingSyncApp.pc.getPairingName() != null ) {
			WifiToggle.setEnabled(true);
			
			// if we've just come back from pairing, we want the toggle set to TRUE
			String strSetWiFi = getIntent().getStringExtra("setWiFi");
			// A caller can pass the extra setWiFi="true" to force both WiFi and secure sync on.
			// Without it, the toggle shows the stored WiFi setting, which defaults to true.
			if(strSetWiFi != null && strSetWiFi.equalsIgnoreCase("true")) {
				WifiToggle.setChecked(true);
				((CheckBoxPreference)mSecureConnection).setChecked(true);				
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
				Boolean bWiFiSetting = prefs.getBoolean(OPT_WIFI, OPT_WIFI_DEF);
				WifiToggle.setChecked(bWiFiSetting);
			}

			mWiFiPair.setTitle(MissingSyncApp.resources.getText(R.string.unpair_label).toString());
			mWiFiPair.setSummary(MissingSyncApp.resources.getText(R.string.unpair_summary).toString());
			WifiToggle.setSummary(MissingSyncApp.resources.getText(R.string.bt_sync_with).toString()+" "+MissingSyncApp.pc.getPairingName());
			mSecureConnection.setEnabled(true);
		} else {
			mWiFiPair.setTitle(MissingSyncApp.resources.getText(R.string.pair_label).toString());
			mWiFiPair.setSummary(MissingSyncApp.resources.getText(R.string.pair_summary).toString());
			mSecureConnection.setEnabled(false);
			WifiToggle.setEnabled(false);
			WifiToggle.setChecked(false);
			WifiToggle.setSummary(MissingSyncApp.resources.getText(R.string.wifi_no_device).toString());
		} 

		mProximityPref = (ListPreference)findPreference(OPT_PROXIMITY);
		// getEntry returns the label of the stored value, so the summary matches the current
		// choice before any change.
		mProximityPref.setSummary(mProximityPref.getEntry());
		mProximityPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				if (Config.V) Log.v(TAG, ".onPreferenceChange proximity="+Integer.parseInt(newValue.toString()));
				// Integer.parseInt throws NumberFormatException if the list's entry values are not
				// plain integers.
				int newProximity = Integer.parseInt(newValue.toString());
				// Example: choosing "120" gives the proximity_2h text. Any value of 0 or less
				// shows proximity_off, and a positive value not in the switch shows
				// proximity_never.
				if (newProximity > 0) {
					mProximityPref.setSummary(MissingSyncApp.resources.getText(proximityToResourceString(newProximity)));
				} else {
					mProximityPref.setSummary(MissingSyncApp.resources.getText(R.string.proximity_off).toString());
				}
				ProximityHelper.setProximity(newProximity);
				// Returning true lets the ListPreference store the new value, which
				// getProximityInterval reads later.
				return true;
			}
		});

		mOtherApps = findPreference(KEY_OTHER_APPS);
		mReleaseNotes = findPreference(KEY_RELEASE_NOTES);
		mSyncHistory = findPreference(KEY_SYNC_HISTORY);
		mUseDesktopSettings = findPreference(OPT_USE_DESKTOP);

		// If any lookup returned null, none of these entries get a click listener, so their clicks
		// do nothing here.
		if( mOtherApps == null || mReleaseNotes == null || mSyncHistory == null || mWiFiPair == null || mSecureConnection == null || mUseDesktopSettings == null ) {
			Log.e(TAG, ".onCreate failed to find required preference resources");
		} else {
			mOtherApps.setOnPreferenceClickListener(this);
			mReleaseNotes.setOnPreferenceClickListener(this);
			mSyncHistory.setOnPreferenceClickListener(this);
			mWiFiPair.setOnPreferenceClickListener(this);
			mSecureConnection.setOnPreferenceClickListener(this);
			mUseDesktopSettings.setOnPreferenceClickListener(this);
		}

		// Shows the installed versionName in the build entry, or "?" when the package lookup
		// fails.
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			if (Config.V) Log.v(TAG, ".onCreate - package info: " + packageInfo.versionName);
			Preference version = findPreference(KEY_BUILD_NUMBER);
			version.setSummary(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException nnfe) {
			Preference version = findPreference(KEY_BUILD_NUMBER);
			version.setSummary("?");
		}
	}

	@Override
	protected void onStop() {
		if (Config.V) Log.v(TAG, "onStop: START");
		// The branch runs only when pc.isPaired() returns false, and it sets the WiFi checkbox
		// back to checked.
		if (!MissingSyncApp.pc.isPaired()) {
			CheckBoxPreference wifiToggle = (CheckBoxPreference) findPreference(OPT_WIFI);
			if (wifiToggle != null) {
				wifiToggle.setChecked(true);
			}
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		if (Config.V) Log.v(TAG, "onResume: START");
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Config.D) Log.d( TAG, "onActivityResult and resultCode = "+resultCode );
		// Any request code is handled the same way. Only the result code decides the secure-sync
		// state.
		super.onActivityResult(requestCode, resultCode, data);

		// a result of 1 turns the secure connection on, anything else turns it off
		if( resultCode == 1 ) {
			((CheckBoxPreference)mSecureConnection).setChecked(true);		  
		} else
			((CheckBoxPreference)mSecureConnection).setChecked(false);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (Config.V) Log.v(TAG, ".onPreferenceClick");
		if (preference.getKey().equals(KEY_OTHER_APPS)) {
			MissingSyncApp.fireOtherAppsIntent(this);
		} else if (preference.getKey().equals(KEY_RELEASE_NOTES)) {
			startActivity(new Intent(this, ReleaseNotes.class));
		} else if (preference.getKey().equals(KEY_SYNC_HISTORY)) {
			startActivity(new Intent(this, SyncHistory.class));
		} else if (preference.getKey().equals(KEY_WIFI_PAIR)) {
			// if paired, first ask if we're sure about unpairing
			if (MissingSyncApp.pc.isPaired()) {
				AlertDialog.Builder alert;
				// Build.VERSION.SDK is the API level as a string. On HONEYCOMB and later the
				// dialog gets the app's theme. The same test repeats for the other dialogs below.
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
					alert = new AlertDialog.Builder(Prefs.this,MissingSyncApp.nAppTheme);
				else
					alert = new AlertDialog.Builder(Prefs.this);
				
				alert.setTitle(MissingSyncApp.resources.getText(R.string.unpair_title).toString());
				alert.setMessage(MissingSyncApp.resources.getText(R.string.unpair_text).toString());

				alert.setPositiveButton(MissingSyncApp.resources.getText(R.string.unpair_ok_label).toString(),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Nothing to do here, just unpair
						if (MissingSyncApp.pc.isPaired() == true) {
							MissingSyncApp.pc.unpair();
							CheckBoxPreference wifiToggle = (CheckBoxPreference) findPreference(OPT_WIFI);
							wifiToggle.setSummary(MissingSyncApp.resources.getText(R.string.wifi_no_device).toString());
							wifiToggle.setChecked(false);
							wifiToggle.setEnabled(false);
							MissingSyncApp.notifyToastString(MissingSyncApp.resources.getText(R.string.device_unpaired).toString());
							mWiFiPair.setTitle(MissingSyncApp.resources.getText(R.string.pair_label).toString());
							mWiFiPair.setSummary(MissingSyncApp.resources.getText(R.string.pair_summary).toString());
							((CheckBoxPreference)mSecureConnection).setChecked(false);
							mSecureConnection.setEnabled(false);
						}
					}
				});

				alert.setNegativeButton(MissingSyncApp.resources.getText(R.string.unpair_cancel_label).toString(),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();
			} else {
				// not paired: hand back to the caller with result 1
				Intent resultIntent = new Intent();
				// Result code 1 with an empty intent ends this activity. The caller decides what
				// to do next.
				setResult(1, resultIntent);
				finish();
			}
		} else if (preference.getKey().equals(KEY_SECURE_SYNC)) {			

			// A CheckBoxPreference toggles itself before this listener runs, so unchecked here
			// means the user has just turned secure sync off. Turning it on shows no dialog.
			if(!((CheckBoxPreference)mSecureConnection).isChecked()) {
				// User wants to disable secure, so remind user that this could leave critical and confidential data vulnerable
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
				// When the stored flag is true, the warning is skipped and the checkbox stays off.
				Boolean bDontRemind = prefs.getBoolean(PREF_KEY_DONT_REMIND_SECURE_SYNC, false);
				if (bDontRemind) {
					if (Config.D) Log.d(TAG, ".onPreferenceClick: don't remind set for secure sync, skipping");
				} else {
					AlertDialog.Builder alert;
					if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
						alert = new AlertDialog.Builder(Prefs.this,MissingSyncApp.nAppTheme);
					else
						alert = new AlertDialog.Builder(Prefs.this);
					
					LayoutInflater factory = LayoutInflater.from(this);
					final View alertLayout = factory.inflate(R.layout.checkbox, null);
					alert.setView(alertLayout);

					CheckBox chkbox = (CheckBox) alertLayout.findViewById(R.id.dont_show_again);
					// The don't-remind flag is written every time the box changes, right away,
					// whichever dialog button is pressed afterwards.
					chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(PREF_KEY_DONT_REMIND_SECURE_SYNC, isChecked);
							editor.commit();												
						}					
					});

					alert.setMessage( MissingSyncApp.resources.getText(R.string.secure_connection_warning_wifi_win).toString() );
					// Disable keeps secure sync off, and Enable turns it back on. Dismissing the
					// dialog another way leaves it off.
					alert.setNegativeButton( MissingSyncApp.resources.getText(R.string.disable_label).toString(),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((CheckBoxPreference)mSecureConnection).setChecked(false);
						}
					});

					alert.setPositiveButton( MissingSyncApp.resources.getText(R.string.enable_label).toString(),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((CheckBoxPreference)mSecureConnection).setChecked(true);
						}
					});

					alert.show();					
				}
				
			}
			
		} else if (preference.getKey().equals(OPT_BT)) {
			currentPreference = preference;
			
			boolean bIsChecked = ((CheckBoxPreference)preference).isChecked();
			
			// The checkbox has already toggled. Checked means the user wants Bluetooth on, and the
			// bonded-device count decides what happens next.
			if( bIsChecked )
			{
				// lets make sure there are BT bonded devices
				
				if( mBluetoothDevices == null || mBluetoothDevices.size() == 0) {
					AlertDialog.Builder alert;
					if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
						alert = new AlertDialog.Builder(Prefs.this,MissingSyncApp.nAppTheme);
					else
						alert = new AlertDialog.Builder(Prefs.this);
					
					alert.setMessage( MissingSyncApp.resources.getText(R.string.bt_no_devices_avail).toString() );
					alert.show();
					((CheckBoxPreference)preference).setChecked( false );
					preference.setSummary(MissingSyncApp.resources.getText(R.string.bt_no_device).toString());					
				} else {
					// lets make sure there is only ONE bonded device, otherwise
					if( mBluetoothDevices.size() == 1 ) {
						Log.v(TAG, "onPreferenceClick: TOGGLE ON: " + mBluetoothDevices.get(0));
						MissingSyncApp.pc.setBluetoothName( mBluetoothDevices.get(0) );
						((CheckBoxPreference)preference).setChecked( true );
						preference.setSummary(MissingSyncApp.resources.getText(R.string.bt_sync_with).toString()+" "+MissingSyncApp.pc.getBluetoothName());					
					} else {
						// we need to give the user a choice of which bluetooth device to sync with
						CharSequence[] items = new CharSequence[mBluetoothDevices.size()];
						CharSequence[] deviceItems = mBluetoothDevices.toArray(items);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.bt_choose_desktop);
						// The -1 leaves no item preselected. Selecting an item calls this
						// activity's onClick, and cancelling calls onCancel.
						builder.setSingleChoiceItems(deviceItems, -1, this);
						builder.setOnCancelListener(this);
						try {
							builder.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}	  
			} else {
				((CheckBoxPreference)preference).setChecked(false);
			}
		} else if (preference.getKey().equals(OPT_USE_DESKTOP)) {
			currentPreference = preference;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
			SharedPreferences.Editor editor = prefs.edit();
			// Mirrors the checkbox's new state under the separate desktop-settings key.
			editor.putBoolean(PREF_KEY_USE_DESKTOP_SETTING, ((CheckBoxPreference)preference).isChecked());
			editor.commit();
		}

		// Runs for every key, including after finish() in the unpair branch, and may write a null
		// name.
		SharedPreferences.Editor editor = preference.getEditor();
		editor.putString("bluetoothName", MissingSyncApp.pc.getBluetoothName());
		editor.commit();

		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (Config.V) Log.v(TAG, "onClick");
		dialog.dismiss();
		MissingSyncApp.pc.setBluetoothName( mBluetoothDevices.get(which) );
		((CheckBoxPreference)currentPreference).setChecked(true);
		currentPreference.setSummary(MissingSyncApp.resources.getText(R.string.bt_sync_with).toString()+" "+MissingSyncApp.pc.getBluetoothName());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (Config.V) Log.v(TAG, "onCancel");
		((CheckBoxPreference)currentPreference).setChecked(false);
		dialog.dismiss();
	}

	public static boolean getSyncNotify() {
		// Defaults to true when the sync-tone option has never been saved.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
		return prefs.getBoolean(OPT_SYNCTONE, OPT_SYNCTONE_DEF);
	}

	public static boolean getSecure() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
		return prefs.getBoolean(OPT_SECURE, OPT_SECURE_DEF);
	}

	public static boolean getBluetooth() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
		return prefs.getBoolean(OPT_BT, OPT_BT_DEF);
	}

	public static boolean getWiFi() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
		// Defaults to true when nothing is stored, matching the default onCreate uses for the
		// toggle.
		return prefs.getBoolean(OPT_WIFI, OPT_WIFI_DEF);
	}

	public static int getProximityInterval() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
		// Falls back to "60" when unset. A stored value that is not numeric makes parseInt throw
		// NumberFormatException.
		String strInt = prefs.getString(OPT_PROXIMITY, OPT_PROXIMITY_DEF);
		return Integer.parseInt(strInt);
	}

	public static int getBuildNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as an int under the same key the build entry uses. Returns 0 when nothing has
		// been saved.
		return prefs.getInt(KEY_BUILD_NUMBER, 0);
	}
	
	public static void setBuildNumber(Context context, int buildNumber) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so a getBuildNumber call right after sees the new value.
		editor.putInt(KEY_BUILD_NUMBER, buildNumber);
		editor.commit();
	}

	/**
	 * Maps a proximity list value to the string resource for its label. Only 15, 30, 60, 120, 240,
	 * 480 and 1440 have their own text, and every other value falls to proximity_never.
	 */
	private int proximityToResourceString(int prox) {
		int resId;
		switch (prox) {
		case (15):
			resId = R.string.proximity_15m;
			break;
		case (30):
			resId = R.string.proximity_30m;
			break;
		case (60):
			resId = R.string.proximity_1h;
			break;
		case (120):
			resId = R.string.proximity_2h;
			break;
		case (240):
			resId = R.string.proximity_4h;
			break;
		case (480):
			resId = R.string.proximity_8h;
			break;
		case (1440):
			resId = R.string.proximity_1d;
			break;
		default:
			resId = R.string.proximity_never;
			break;
		}
		return resId;
	}
}
