package com.lorririo.missingsync.util;

/**
 * A date or duration value that cannot be parsed.
 */
public class DateException extends Exception {
	private static final long serialVersionUID = 1L;

	public DateException(String message) {
		super(message);
	}
}
