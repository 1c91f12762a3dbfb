package com.elnerio.android.lib.support;

/**
 * An error reported by the payment server or met while talking to it; its message is shown to the user.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}

	public ApiException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
