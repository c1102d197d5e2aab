/*
 * Checked exception whose message reports an unexpected response code.
 */
package com.teldebex.allplay.soundstage.json;

public class InvalidResponseCode extends Exception {

	/**
	 * Package-private, so only code in this package can create it.
	 */
	InvalidResponseCode(int code) {
		super("Invalid Response code " + code);
	}
}
