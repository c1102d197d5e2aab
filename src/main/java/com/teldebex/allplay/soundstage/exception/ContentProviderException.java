package com.teldebex.allplay.soundstage.exception;

/**
 * A content source failed to answer a request. The code tells the kind of failure: 1 is an SD card
 * (external storage) error, 0 any other.
 */
public class ContentProviderException extends Exception {

	private final int mCode;

	public ContentProviderException(String message) {
		this(message, 0);
	}

	public ContentProviderException(String message, int code) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
