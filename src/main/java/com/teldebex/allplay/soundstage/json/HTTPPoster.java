package com.teldebex.allplay.soundstage.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP client for the sign-up service.
 */
public class HTTPPoster {

	/**
	 * Body of an answer with status 200.
	 */
	public static class HTTPResponse {
		private final String mResponseStr;

		HTTPResponse(String responseStr) {
			mResponseStr = responseStr;
		}

		public String getResponseStr() {
			return mResponseStr;
		}
	}

	/**
	 * GETs the url. Any status other than 200 throws InvalidResponseCode.
	 */
	public HTTPResponse doGet(String url) throws IOException, InvalidResponseCode {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("GET");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new InvalidResponseCode(code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new HTTPResponse(body.toString(charsetOf(connection.getContentType())));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The charset named in the Content-Type header, UTF-8 when none is named.
	 */
	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring("charset=".length()).replace("\"", "");
				}
			}
		}
		return "UTF-8";
	}
}
