package com.elnerio.android.lib.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** The details the server keeps of the user (email, userIdNumber, addressZip, ...). */
public class UserDetails {

	private final Map<String, Object> details = new HashMap<String, Object>();

	public UserDetails(Context context) {
	}

	public Map<String, Object> getDetails() {
		return details;
	}

	public void fromJson(JSONObject json) {
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			details.put(key, json.optString(key));
		}
	}
}
