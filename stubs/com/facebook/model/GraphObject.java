package com.facebook.model;

import org.json.JSONObject;

/*
 * Stand-in for the Facebook Android SDK (3.0), a sign-in service that is not rebuilt. See Session:
 * sessions open for one local stand-in user, and Request answers its Graph API calls.
 */
public interface GraphObject {
	JSONObject getInnerJSONObject();
}
