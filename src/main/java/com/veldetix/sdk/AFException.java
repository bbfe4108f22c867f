package com.veldetix.sdk;

import com.veldetix.sdk.etc.AFExceptionCode;

/**
 * An error of the SDK: a type number (an AFExceptionCode's, or the server's) and a message.
 */
public class AFException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int type;

	public AFException(AFExceptionCode code) {
		this(code.getType(), code.name());
	}

	public AFException(Exception e) {
		this(-1, e.toString());
	}

	public AFException(int type, String message) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
