// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): GraphRequest.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request about the signed-in user. The me-request answers the fields named in the "fields"
 * parameter ("id" when none is named) that the stand-in knows: id and email. While the system
 * property "facebook.graph.error" is set, the request fails with that error and no object, as
 * when the Graph API can't be reached.
 */
public class GraphRequest {

	public static final String ERROR_PROPERTY = "facebook.graph.error";

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Answers on the main thread, later.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject object = null;
				String error = System.getProperty(ERROR_PROPERTY);
				if (error == null && mAccessToken == null) {
					error = "An active access token must be used to query information about the current user.";
				} else if (error == null) {
					object = new JSONObject();
					String fields = mParameters.getString("fields", "id");
					try {
						for (String field : fields.split(",")) {
							field = field.trim();
							if (field.equals("id")) {
								object.put("id", mAccessToken.getUserId());
							} else if (field.equals("email")) {
								object.put("email", mAccessToken.getEmail());
							}
						}
					} catch (JSONException e) {
						object = null;
						error = e.getMessage();
					}
				}
				if (mCallback != null) {
					mCallback.onCompleted(object, new GraphResponse(object, error));
				}
			}
		});
	}
}
