// Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here): GraphResponse.
package com.facebook;

import org.json.JSONObject;

/**
 * The answer to a GraphRequest: the object asked for, or an error.
 */
public class GraphResponse {

	private final JSONObject mObject;
	private final String mError;

	GraphResponse(JSONObject object, String error) {
		mObject = object;
		mError = error;
	}

	@Override
	public String toString() {
		return "{Response:  responseCode: " + (mError == null ? 200 : 400) + ", graphObject: " + mObject
				+ ", error: " + mError + "}";
	}
}
