package com.lorririo.missingsync;

import com.lorririo.missingsync.pairing.PairingClient;
import com.lorririo.missingsync.sync.SyncAccount;
import com.lorririo.missingsync.unity.UnityConnection;
import com.lorririo.missingsync.unity.UnityProtocol;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each test's app starts as a new process: Robolectric keeps the app's static fields from the test
 * before, so they are set as the classes first set them before it creates the application.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		reset();
	}

	/** The state kept in static fields as a new process of the app has it. */
	static void reset() {
		MissingSyncApp.br = null;
		MissingSyncApp.activity = null;
		MissingSyncApp.pSyncLast = 0;
		MissingSyncApp.pSyncNext = 0;
		MissingSyncApp.pSyncWait = 0;
		MissingSyncApp.pIsPaired = false;
		MissingSyncApp.pLastSyncSuccessful = true;
		MissingSyncApp.pSyncPlugins = "[com.lorririo.bookmarks]";
		MissingSyncApp.mThumbVal = new boolean[14];
		MissingSyncApp.isAnimationRunning = false;
		SyncAccount.sContactAccount = null;
		UnityProtocol.syncState = "IDLE";
		try {
			for (Class<?> c : new Class<?>[] { UnityProtocol.class, PairingClient.class, UnityConnection.class })
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
