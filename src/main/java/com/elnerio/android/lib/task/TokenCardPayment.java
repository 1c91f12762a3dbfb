package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.model.CreditCard2;

/** Authorizes an entered card from a device that holds no key yet. */
public class TokenCardPayment extends CardPayment {

	public TokenCardPayment(Context context, CreditCard2 card, String currency) {
		super(context, card, currency);
		add("udid", token);
	}

	@Override
	protected String getTaskName() {
		return "authorizeCardToken";
	}
}
