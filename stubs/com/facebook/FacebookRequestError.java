package com.facebook;

/*
 * Stand-in for the Facebook Android SDK (3.0), which can't be had: there is no Facebook sign-in
 * here. See Session: sessions never open, so requests and dialogs end with Facebook's errors.
 */
public class FacebookRequestError {
	private final String errorType;
	private final String errorMessage;

	public FacebookRequestError(String errorType, String errorMessage) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError type: " + errorType + ", message: " + errorMessage + "}";
	}
}
