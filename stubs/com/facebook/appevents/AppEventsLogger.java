// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): AppEventsLogger.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

/**
 * App analytics: the stand-in records the activation in the log, with nothing sent anywhere.
 */
public class AppEventsLogger {

	public static void activateApp(Application application) {
		Log.i("AppEventsLogger", "app activated: " + application.getPackageName());
	}
}
