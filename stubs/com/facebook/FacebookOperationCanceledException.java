package com.facebook;

/*
 * Stand-in for the Facebook Android SDK (3.0), a sign-in service that is not rebuilt. See Session:
 * sessions open for one local stand-in user, and Request answers its Graph API calls.
 */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
