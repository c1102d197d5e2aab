// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A successful sign-in.
 */
public class LoginResult {

	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
