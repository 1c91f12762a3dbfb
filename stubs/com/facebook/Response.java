package com.facebook;

import com.facebook.model.GraphObject;

/*
 * Stand-in for the Facebook Android SDK (3.0), which can't be had: there is no Facebook sign-in
 * here. See Session: sessions never open, so requests and dialogs end with Facebook's errors.
 */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? error : graphObject) + "}";
	}
}
