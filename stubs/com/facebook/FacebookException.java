// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): FacebookException.
package com.facebook;

/**
 * A sign-in or request failure.
 */
public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
