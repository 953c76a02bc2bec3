package com.lorririo.stubs;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's tethering service, which the host (Robolectric) lacks: without it,
 * ConnectivityManager's tethering calls wait forever for the service. This phone has no
 * tetherable interface, so USB tethering is never offered.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {

	@Implementation
	protected String[] getTetherableUsbRegexs() {
		return new String[0];
	}

	@Implementation
	protected String[] getTetherableIfaces() {
		return new String[0];
	}
}
