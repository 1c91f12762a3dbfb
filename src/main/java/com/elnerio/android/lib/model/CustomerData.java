package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** An invoice (Klarna) customer. */
public class CustomerData extends FundSource {

	private String personalNumber;

	@Override
	public FundSourceType getType() {
		return FundSourceType.Klarna;
	}

	public String getPersonalNumber() {
		return personalNumber;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		personalNumber = json.optString("personalNumber", null);
	}
}
