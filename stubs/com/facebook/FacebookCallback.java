// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): FacebookCallback.
package com.facebook;

/**
 * The outcome of a sign-in.
 */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
