package com.facebook;

/*
 * Stand-in for the Facebook Android SDK (3.0), a sign-in service that is not rebuilt. See Session:
 * sessions open for one local stand-in user, and Request answers its Graph API calls.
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
