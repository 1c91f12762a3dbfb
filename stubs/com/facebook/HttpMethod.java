package com.facebook;

/*
 * Stand-in for the Facebook Android SDK (3.0), which can't be had: there is no Facebook sign-in
 * here. See Session: sessions never open, so requests and dialogs end with Facebook's errors.
 */
public enum HttpMethod {
	GET, POST, DELETE
}
