package com.elnerio.android.lib.task;

import com.elnerio.android.lib.model.PaymentResult;

import org.json.JSONObject;

/** A payment finished on a web page (Qiwi): the page's url, and the url it returns to. */
public class WebPayment extends PaymentResult {

	private String url;
	private String redirectUrl;

	public String getUrl() {
		return url;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		url = json.optString("url", null);
		redirectUrl = json.optString("redirectUrl", null);
	}
}
