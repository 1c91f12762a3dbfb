package com.elnerio.android.lib.task;

import org.json.JSONObject;

/** A payment finished on Dwolla's checkout page, known by its checkout id. */
public class DwollaPayment extends ChargeResult {

	private String checkoutId;

	public String getCheckoutId() {
		return checkoutId;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		checkoutId = json.optString("checkoutId", null);
	}
}
