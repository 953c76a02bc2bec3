package com.lorririo.missingsync.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorririo.test.Config;

public class AccountService extends Service {
	private static final String TAG = "AccountService";

	private AccountAuthenticator _auth;


	/**
	 * Return the communication channel to the service.  May return null if 
	 * clients can not bind to the service.
	 * 
	 * @param intent The Intent that was used to bind to this service,
	 * as given to {@link android.content.Context#bindService 
	 *Context.bindService}.
	 * 
	 * @return Return an IBinder through which clients can call on to the
	 * service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Only the account-authenticator bind action gets a binder; any other action returns null,
		// so clients cannot bind for it.
		if (Config.D) Log.d(TAG , "onBind");
		
		IBinder ret = null;
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator().getIBinder();
		return ret;
	}

	private AccountAuthenticator getAuthenticator() {
		// Created on first bind and reused by later binds to this service instance.
		if (_auth == null)
			_auth = new AccountAuthenticator(this);
		return _auth;
	}

}
