/*
 * Reacts to system and app broadcasts for the sync app. Package-removed, data-cleared and a custom
 * clear-cookies action reset the stored sync cookies for the notes, tasks or calendars app named
 * in the intent data. On boot it registers itself for minute ticks when a proximity interval is
 * set. Each tick, connectivity change or Bluetooth state change runs the media rescans, restarts a
 * stalled data-preparation wait and, when ProximityHelper says one is due, starts a background
 * proximity sync whose outcome is reported through MissingSyncApp.
 */
package com.lorririo.missingsync.sync;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lorririo.missingsync.MissingSync;
import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.Prefs;
import com.lorririo.missingsync.R;
import com.lorririo.missingsync.unity.UnityConnection;
import com.lorririo.missingsync.unity.UnityProtocol;
import com.lorririo.missingsync.util.PlaylistTickler;
import com.lorririo.missingsync.util.ProximityHelper;
import com.lorririo.missingsync.util.RingtoneTickler;
import com.lorririo.missingsync.util.Utility;
import com.lorririo.test.Config;

public class SyncReceiver extends BroadcastReceiver {

	public static final String TAG = "SyncReceiver";
	/**
	 * Package broadcasts carry data of the form package:<name>, so these constants are compared
	 * directly with getDataString.
	 */
	public static final String mPackageFliqNotes = "package:com.lorririo.fliqnotes";
	public static final String mPackageFliqTasks = "package:com.lorririo.fliqtasks";
	public static final String mPackageFliqCalendar = "package:com.lorririo.fliqcalendar";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (Config.D) Log.d(TAG, ".onReceive: " +  intent);
		String action = intent.getAction();
		String data = intent.getDataString();
		if (Config.D) Log.d(TAG, ".onReceive action=" + action + " data=" + data);
		boolean removed;

		// ACTION_TIME_TICK reaches only receivers registered at runtime. So after boot this
		// instance registers itself, kept in MissingSyncApp.br, but only when the proximity
		// interval is positive.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			if ( Prefs.getProximityInterval() > 0)
			{
			MissingSyncApp.br = this;
			MissingSyncApp.context.registerReceiver(MissingSyncApp.br, new IntentFilter(Intent.ACTION_TIME_TICK));
			}
		}
		else
			if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				// EXTRA_DATA_REMOVED is false when a package is removed only to be replaced by an
				// update, so cookies are cleared only on a real uninstall.
				removed = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
				if(Config.D) Log.d(TAG, "Package intent received data removed=" + removed);
				if (removed)
				{
					if (data.equals(mPackageFliqNotes))
						MissingSyncApp.up.clearSyncCookies("notes");
					else if (data.equals(mPackageFliqTasks))
						MissingSyncApp.up.clearSyncCookies("tasks");
					else if (data.equals(mPackageFliqCalendar))
						MissingSyncApp.up.clearSyncCookies("calendars");
				}
			}
			else if(action.equals("com.lorririo.action.CLEAR_COOKIES"))
			{
				if(Config.D) Log.d(TAG,"clearing cookies broadcast for: " + data);
				if (data.equals(mPackageFliqNotes))
					MissingSyncApp.up.clearSyncCookies("notes");
				else if (data.equals(mPackageFliqTasks))
					MissingSyncApp.up.clearSyncCookies("tasks");
				else if (data.equals(mPackageFliqCalendar))
					MissingSyncApp.up.clearSyncCookies("calendars");
			}
			else if (action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED))
			{
				if (data.equals(mPackageFliqNotes))
					MissingSyncApp.up.clearSyncCookies("notes");
				else if (data.equals(mPackageFliqTasks))
					MissingSyncApp.up.clearSyncCookies("tasks");
				else if (data.equals(mPackageFliqCalendar))
					MissingSyncApp.up.clearSyncCookies("calendars");
			}
			else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || 
					action.equals(Intent.ACTION_TIME_TICK) ||
					action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				if (Config.D) Log.d(TAG,".onReceive" + action);

				checkForTickles();
				// if a sync has been waiting in PREPARING_DATA for over a minute,
				// restart the wait so the sync can go on
				if(UnityProtocol.syncState.compareToIgnoreCase("PREPARING_DATA") == 0) {				
					// A zero pSyncWait means no wait is being timed. Example: if the wait started
					// at t, a tick at t+61000 ms gives 61000 > 60000, so the start is reset and
					// SetWait is called again; at t+59000 nothing happens.
					if(MissingSyncApp.pSyncWait > 0) {
						if((System.currentTimeMillis() - MissingSyncApp.pSyncWait) > 60000) {
							MissingSyncApp.pSyncWait = System.currentTimeMillis();
							MissingSyncApp.up.SetWait();							
						}
					}					
				}
				if(ProximityHelper.isTimeToSync()){
					MissingSyncApp.deleteLog();
					MissingSyncApp.appendLog("Starting proximity sync at " + Utility.getCurrentSystemTime());
					if (Config.D) Log.d(TAG,"-------------- it's time to prox sync!");
					UnityConnection uc = UnityConnection.getInstance(MissingSyncApp.context);
					// When no sync is possible, the failure is recorded only in the log and no
					// sync starts.
					boolean syncPossible = uc.isSyncPossible(false);
					if(!syncPossible){
						MissingSyncApp.appendLog("Error: sync is not possible finished at " + Utility.convertTimeMillisecondsToProtocolString(System.currentTimeMillis()));
					} else {
						// Runs after the sync. With an activity present, it stores the success
						// flag and shows both a toast and a status notification with a success or
						// failure sound; otherwise it notifies only failures.
						MissingSyncApp.sync(new Runnable(){
							public void run(){ 
								if(MissingSyncApp.activity != null)
								{
									MissingSyncApp.pLastSyncSuccessful = MissingSyncApp.up.wasLastSyncSuccessful();
									MissingSyncApp.notifyToastString(MissingSyncApp.up.getMessage(false));
									MissingSyncApp.notifyStatusString(MissingSyncApp.up.getMessage(false), 
											(MissingSyncApp.up.wasLastSyncSuccessful() ? R.raw.stop_success : R.raw.stop_failure));
								}
								else
								{
									if (Config.D) Log.d(TAG,"proximity sync failed - notify only if error wasn't desktop not found");
									if(!MissingSyncApp.up.wasLastSyncSuccessful()) {
										String msg = MissingSyncApp.up.getMessage(false);
										// matches treats the resource string as a regular
										// expression that must cover the whole message, so only a
										// desktop-not-found message stays silent.
										if(msg != null && !msg.matches(MissingSyncApp.resources.getString(R.string.desktop_not_found)))
											MissingSyncApp.notifyStatusString(msg, 
													(MissingSyncApp.up.wasLastSyncSuccessful() ? R.raw.stop_success : R.raw.stop_failure));
									}
								}
								if(MissingSyncApp.activity instanceof MissingSync)
									((MissingSync)MissingSyncApp.activity).updateLastSync();
							}
						});
					}
				}

			}


	}
	/**
	 * Each rescan runs only when its tickler reports that one is needed.
	 */
	private void checkForTickles() {
		Log.v(TAG,".checkForTickles");
		if ( RingtoneTickler.isScanNeeded() ) {
			RingtoneTickler.tickleRingtones();
		}
		if ( PlaylistTickler.isScanNeeded() ) {
			PlaylistTickler.ticklePlaylists();
		}

	}
}
