package com.facebook;

import com.facebook.model.GraphObject;

/*
 * Stand-in for the Facebook Android SDK (3.0), a sign-in service that is not rebuilt. See Session:
 * sessions open for one local stand-in user, and Request answers its Graph API calls.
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
