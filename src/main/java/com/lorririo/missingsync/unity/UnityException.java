package com.lorririo.missingsync.unity;

/**
 * A failed unity request. The fatal flag is the "fatal" versus "error" reply of the protocol.
 */
public class UnityException extends Exception {
	private static final long serialVersionUID = 1L;
	private final boolean mFatal;

	public UnityException(String message) {
		this(message, false);
	}

	public UnityException(String message, boolean fatal) {
		super(message);
		mFatal = fatal;
	}

	public boolean isFatal() {
		return mFatal;
	}
}
