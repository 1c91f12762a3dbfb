package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** A Qiwi wallet, known by its phone number. */
public class PaymentCard extends FundSource {

	private String accountNumber;
	private String description;
	private String redirectUrl;
	private String phoneNumber;

	@Override
	public FundSourceType getType() {
		return FundSourceType.Qiwi;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getDescription() {
		return description;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/** Makes the entered phone number the wallet's account, pending its first payment. */
	public void commit() {
		accountNumber = phoneNumber;
		description = "Qiwi " + phoneNumber;
		setStatus(FundStatus.PENDING);
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		accountNumber = json.optString("accountNumber", null);
		description = json.optString("description", accountNumber);
		redirectUrl = json.optString("redirectUrl", null);
	}
}
