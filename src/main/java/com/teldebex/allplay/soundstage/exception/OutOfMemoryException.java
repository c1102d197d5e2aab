package com.teldebex.allplay.soundstage.exception;

/**
 * There is not enough memory left for the content asked for.
 */
public class OutOfMemoryException extends Exception {

	public OutOfMemoryException(String message) {
		super(message);
	}
}
