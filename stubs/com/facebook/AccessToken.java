// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): AccessToken.
package com.facebook;

/**
 * Proof of a sign-in: the signed-in user. The stand-in's token also
 * carries the account's e-mail, which the me-request answers.
 */
public final class AccessToken {

	private final String mUserId;
	private final String mEmail;

	public AccessToken(String userId, String email) {
		mUserId = userId;
		mEmail = email;
	}

	public String getUserId() {
		return mUserId;
	}

	String getEmail() {
		return mEmail;
	}
}
