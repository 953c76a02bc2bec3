/*
 * Chooses and prepares the contacts account the app syncs into, held in the static
 * sContactAccount. setupAccount asks canWeUseAnExistingAccount for a suitable account on the
 * device. If none fits, it creates the app's own account. If another account was chosen, it moves
 * the raw contacts of the app's own account into it. Every path ends by making sure a contacts
 * Settings row exists for the app's own account.
 */
package com.lorririo.missingsync.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

public class SyncAccount {
	private static final String TAG = "SyncAccount";

	private static final String MISSING_SYNC_ACCOUNT_TYPE = "com.lorririo.missingsync";
	private static final String MISSING_SYNC_ACCOUNT_NAME = "MissingSync";


	private AccountManager _accountManager;

	/**
	 * Set only by setupAccount and canWeUseAnExistingAccount; it is null before setup runs or
	 * after account creation fails.
	 */
	public static Account sContactAccount = null;
	
	
	public SyncAccount(Context context){
		_accountManager = AccountManager.get(context);
	}

	
	public void setupAccount() {
		if (Config.D) Log.e(TAG , ".setupAccount()");
		if (Config.D) {
			listAccounts();
			dumpContacts();
		}

		boolean found = canWeUseAnExistingAccount();
		if (!found) {
			if (Config.D) Log.e(TAG , "existing MissingSync account not found");
			// Mark/Space account doesn't exist, add it...
			Log.i(TAG , "adding MissingSync account");
			// addAccountExplicitly returns false when the account cannot be added, for example
			// when one with this name and type already exists.
			sContactAccount = new Account(MISSING_SYNC_ACCOUNT_NAME, MISSING_SYNC_ACCOUNT_TYPE);
			Bundle userdata = new Bundle();
			// add the account
			boolean created = _accountManager.addAccountExplicitly(sContactAccount, null, userdata);
			if (created) {
				// make contacts syncable, without automatic sync
				ContentResolver.setIsSyncable(sContactAccount, ContactsContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(sContactAccount, ContactsContract.AUTHORITY, false);
			} else {
				Log.e(TAG , "unable to create Mark/Space account");
				// Cleared so that no account is used; the Settings row below is still written.
				sContactAccount = null;
			}
		} else {
			// we found another existing account.  move all contacts of the MissingSync account to it

			if (! sContactAccount.type.equals(MISSING_SYNC_ACCOUNT_TYPE) && 
				! sContactAccount.name.equals(MISSING_SYNC_ACCOUNT_NAME)) {

				// Skipped when the chosen account is the app's own. Otherwise every raw contact in
				// the app's account is moved to the chosen account and marked dirty, so it will be
				// synced there.
				ContentValues values = new ContentValues();
				values.put(ContactsContract.RawContacts.DIRTY, 1);
				
				// update the RawContacts table for each contact in the MissingSync account.
				values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, sContactAccount.type);
				values.put(ContactsContract.RawContacts.ACCOUNT_NAME, sContactAccount.name);
				String where = ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
				Uri uri = ContactsContract.RawContacts.CONTENT_URI;
				// When the caller is a sync adapter, the provider does not set DIRTY itself, which
				// is why DIRTY is written explicitly above.
				uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();
				MissingSyncApp.cr.update(uri, values, where, new String[] {MISSING_SYNC_ACCOUNT_TYPE, MISSING_SYNC_ACCOUNT_NAME});
			}

		}

		fixGroupDisplaySettings();
		
	}

	/**
	 * Inserts a Settings row for the app's own account (not sContactAccount) only when none
	 * exists. The row turns on SHOULD_SYNC and UNGROUPED_VISIBLE so contacts outside any group are
	 * shown; an existing row is left unchanged.
	 */
	public void fixGroupDisplaySettings() {
		if (Config.D) Log.d(TAG, ".fixGroupDisplaySettings START");
		Uri uri = ContactsContract.Settings.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(ContactsContract.Settings.ACCOUNT_NAME,
						MISSING_SYNC_ACCOUNT_NAME)
				.appendQueryParameter(ContactsContract.Settings.ACCOUNT_TYPE,
						MISSING_SYNC_ACCOUNT_TYPE).build();

		Cursor c = MissingSyncApp.cr.query(uri, null, null, null, null);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Settings.ACCOUNT_NAME, MISSING_SYNC_ACCOUNT_NAME);
		values.put(ContactsContract.Settings.ACCOUNT_TYPE, MISSING_SYNC_ACCOUNT_TYPE);
		values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
		values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
		if (c != null && c.moveToFirst()) {
			if (Config.D) Log.d(TAG, ".fixGroupDisplaySettings EXISTING SETTINGS FOUND");
		} else {
			if (Config.D) Log.d(TAG, ".fixGroupDisplaySettings EXISTING SETTINGS NOT FOUND");
			Uri newUri = MissingSyncApp.cr.insert(ContactsContract.Settings.CONTENT_URI, values);
			if (Config.D) Log.d(TAG, ".fixGroupDisplaySettings NEW SETTING: " + newUri.toString());
		}
		if (c != null)
			c.close();
	}

	/**
	 * acquireContentProviderClient returns null when no provider serves the Calendars URI. A
	 * returned client is released at once, since only its existence matters, and the answer is
	 * also kept in mFliqCalendarInstalled.
	 */
	public boolean isFliqCalendarInstalled() {
		ContentProviderClient cpc = MissingSyncApp.cr.acquireContentProviderClient(Calendar.Calendars.CONTENT_URI);
		if (cpc == null) {
			mFliqCalendarInstalled = false;
		} else {
			mFliqCalendarInstalled = true;
			cpc.release();
		}
		return mFliqCalendarInstalled;
	}



	public static final String HTC_SENSE_ACCOUNT_TYPE = "com.htc.android.pcsc";
	public static final String HTC_SENSE_ACCOUNT_NAME = "pcsc";
	public static final String SAMSUNG_GALAXY_ACCOUNT_TYPE = "vnd.sec.contact.phone";
	public static final String SAMSUNG_GALAXY_ACCOUNT_NAME = "vnd.sec.contact.phone";

	// preferred account types, each paired with the name at the same offset
	// in preferredAccountNames (an empty name matches any account name)
	private static final String[] preferredAccountTypes = new String[] {
		"com.motorola.android.buacontactadapter",
		"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE",
		"com.htc.android.pcsc",
		"vnd.sec.contact.phone",
		"com.lorririo.missingsync",
	};
	/**
	 * Matched to preferredAccountTypes by index, so both arrays must keep the same length and
	 * order.
	 */
	private static final String[] preferredAccountNames = new String[] {
		"Phone",
		"",
		"pcsc",
		"vnd.sec.contact.phone",
		"MissingSync",
	};

	
	private boolean mFliqCalendarInstalled = false;

	/**
	 * First scans every column of every Settings row for either public *_ACCOUNT_TYPE constant. On
	 * a hit it builds an Account from that type and its paired name constant, without checking the
	 * row's own name. Failing that, it walks the device accounts; the first account that matches
	 * any preferred entry wins, so AccountManager order, not list order, decides.
	 */
	private boolean canWeUseAnExistingAccount() {
		// look for an HTC Sense or Samsung account type in the contact settings first
		Cursor c = MissingSyncApp.cr.query(ContactsContract.Settings.CONTENT_URI, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			do
			{
				String cols[] = c.getColumnNames();
				for (int i = 0 ; i < cols.length ; i++)
				{
					String value = c.getString(c.getColumnIndex(cols[i]));
					if (Config.D) Log.e(TAG, ".canWeUseAnExistingAccount " + cols[i] + "=" + value);

					if (value != null)
					{
						if (HTC_SENSE_ACCOUNT_TYPE.equals(value)) {
							if (Config.D) Log.d(TAG , ".canWeUseAnExistingAccount found type: " + value);
							sContactAccount = new Account(HTC_SENSE_ACCOUNT_NAME,HTC_SENSE_ACCOUNT_TYPE);

							c.close();
							return true;
						}
						if (SAMSUNG_GALAXY_ACCOUNT_TYPE.equals(value)) {
							if (Config.D) Log.d(TAG , ".canWeUseAnExistingAccount found type: " + value);
							sContactAccount = new Account(SAMSUNG_GALAXY_ACCOUNT_NAME,SAMSUNG_GALAXY_ACCOUNT_TYPE);

							c.close();
							return true;
						}
					}
				}
			}
			while (c.moveToNext());
		}
		if (c != null)
			c.close();

		// get all accounts on this platform
		Account[] accounts = _accountManager.getAccounts();
		for (Account account : accounts) {
			// loc indexes both preferred arrays and advances even when a type matches but its name
			// does not; an empty name entry accepts any name.
			int loc = 0;
			// try to match the account with one of our preferred accounts
			for (String type : preferredAccountTypes) {
				if (type.equals(account.type)) {
					if (Config.D) Log.d(TAG, ".canWeUseAnExistingAccount found type: " + account.type);

					// .. then match the account name with the one in the same offset as our preferred names
					if (preferredAccountNames[loc].length() == 0 ||
							preferredAccountNames[loc].equals(account.name)) {
						// okay, we got a match, use this account
						if (Config.D) Log.d(TAG, ".canWeUseAnExistingAccount found name: " + account.name);
						sContactAccount = account;
						return true;
					}
				}
				loc++;
			}
		}
		// sContactAccount is left unchanged, and setupAccount then creates the app's account.
		return false;
	}

	

	/**
	 * Debug dump called from setupAccount only when Config.D is set, although the start and end
	 * markers use Log.e without that check.
	 */
	private void listAccounts() {
		// get all accounts on this platform
		Account[] accounts = _accountManager.getAccounts();
		Log.e(TAG, "ACCOUNT DUMP START ==============");
		for (Account account : accounts) {
			if (Config.D) Log.d(TAG, "--------------------------------");
			if (Config.D) Log.d(TAG, "name: " + account.name);
			if (Config.D) Log.d(TAG, "type: " + account.type);
			
			if (Config.D) Log.d(TAG, "toString: " + account.toString());
		}
		Log.e(TAG, "ACCOUNT DUMP END   ==============");
	}
	
	/**
	 * Debug dump of all raw contacts: each column is logged with its column name as the tag and
	 * null shown as empty, with an EOR line between rows.
	 */
	private void dumpContacts() {
		Log.d(TAG, "CONTACTS DUMP START ============================================");
		Cursor c = MissingSyncApp.cr.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			do {
				for (String cols : c.getColumnNames() ) {
					String value = c.getString(c.getColumnIndex(cols));
					value = (value == null) ? "" : value;			
					Log.d(cols,  value);
				}
				Log.d("EOR", "---------------------");
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		Log.d(TAG, "CONTACTS DUMP END   ============================================");
	}


}
