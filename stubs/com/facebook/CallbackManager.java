// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): CallbackManager.
package com.facebook;

import android.content.Intent;

/**
 * Receives the activity results of sign-in screens. The stand-in's LoginButton signs in without a
 * screen of its own, so no result is ever one of its own and onActivityResult answers false.
 */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
