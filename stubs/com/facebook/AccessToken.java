// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): AccessToken.
package com.facebook;

/**
 * Proof of a sign-in: the token, the app and the signed-in user. The stand-in's token also
 * carries the account's e-mail, which the me-request answers.
 */
public final class AccessToken {

	private final String mToken;
	private final String mApplicationId;
	private final String mUserId;
	private final String mEmail;

	public AccessToken(String token, String applicationId, String userId, String email) {
		mToken = token;
		mApplicationId = applicationId;
		mUserId = userId;
		mEmail = email;
	}

	public String getToken() {
		return mToken;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getUserId() {
		return mUserId;
	}

	String getEmail() {
		return mEmail;
	}
}
