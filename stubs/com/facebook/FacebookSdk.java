// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): FacebookSdk.
package com.facebook;

import android.content.Context;

/**
 * Must be initialised before a sign-in.
 */
public final class FacebookSdk {

	private static volatile Context sApplicationContext;

	public static synchronized void sdkInitialize(Context applicationContext) {
		sApplicationContext = applicationContext.getApplicationContext();
	}

	public static boolean isInitialized() {
		return sApplicationContext != null;
	}
}
