package com.elnerio.android.lib.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** The server's settings for this checkout (ZIP_CODE_REQUIRED, IXREREX, ...) and its session id. */
public class SystemVariables {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public String getId() {
		Object id = values.get("sessionId");
		return id == null ? null : id.toString();
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void fromJson(JSONObject json) {
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			values.put(key, json.opt(key));
		}
	}
}
