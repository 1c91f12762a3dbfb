package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** A PayPal account. */
public class BankAccount extends FundSource {

	private String email;
	private String accountName;

	@Override
	public FundSourceType getType() {
		return FundSourceType.PayPal;
	}

	public String getEmail() {
		return email;
	}

	public String getAccountName() {
		return accountName;
	}

	@Override
	public String getDisplayName() {
		return email == null ? getName() : email;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		email = json.optString("email", null);
		accountName = json.optString("accountName", null);
	}
}
