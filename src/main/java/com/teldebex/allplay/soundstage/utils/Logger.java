/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.teldebex.allplay.soundstage.utils;

import android.util.Log;

/**
 * Debug log wrapper.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
