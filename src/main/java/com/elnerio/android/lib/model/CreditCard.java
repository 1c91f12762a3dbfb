package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

public class CreditCard extends FundSource {

	protected String lastDigits;
	protected CardType cardType = CardType.Other;

	@Override
	public FundSourceType getType() {
		return FundSourceType.CreditCard;
	}

	public String getLastDigits() {
		return lastDigits;
	}

	public CardType getCardType() {
		return cardType;
	}

	@Override
	public int getIconResId() {
		return cardType.getIconResource();
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		lastDigits = json.optString("lastDigits");
		cardType = CardType.valueOf(json.optString("cardType", CardType.Other.name()));
	}
}
