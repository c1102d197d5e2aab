// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): LoginButton.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;


/**
 * The sign-in button. A click signs in the account whose e-mail the system property
 * "facebook.account" names and reports onSuccess with its token; with no account named the user
 * is taken to have given up, and it reports onCancel; before FacebookSdk.sdkInitialize it reports
 * onError. The outcome comes later, on the main thread.
 */
public class LoginButton extends Button {

	public static final String ACCOUNT_PROPERTY = "facebook.account";

	private FacebookCallback<LoginResult> mCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in with Facebook");
		}
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		final FacebookCallback<LoginResult> callback = mCallback;
		final String account = System.getProperty(ACCOUNT_PROPERTY);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!FacebookSdk.isInitialized()) {
						callback.onError(new FacebookException("The SDK has not been initialized"));
					} else if (account == null || account.trim().length() == 0) {
						callback.onCancel();
					} else {
						String email = account.trim();
						String userId = String.valueOf(email.toLowerCase().hashCode() & 0x7fffffffL);
						AccessToken token = new AccessToken(userId, email);
						callback.onSuccess(new LoginResult(token));
					}
				}
			});
		}
		return true;
	}
}
