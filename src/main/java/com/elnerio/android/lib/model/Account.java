package com.elnerio.android.lib.model;

import org.json.JSONObject;

/** The merchant's account: its id and language. */
public class Account {

	private String merchantId;
	private String languageCode;

	public String getMerchantId() {
		return merchantId;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void fromJson(JSONObject json) {
		merchantId = json.optString("merchantId", null);
		languageCode = json.optString("languageCode", "EN");
	}
}
