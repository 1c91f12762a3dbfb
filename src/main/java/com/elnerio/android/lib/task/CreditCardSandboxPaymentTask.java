package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.model.CreditCard2;

/** Pays with a card entered in this checkout, in the sandbox. */
public class CreditCardSandboxPaymentTask extends CreditCardPaymentTask {

	public CreditCardSandboxPaymentTask(Context context, CreditCard2 card, double amount, String currency, String sessionId) {
		super(context, card, amount, currency, sessionId);
	}

	@Override
	protected String getTaskName() {
		return "sandboxCreditCardPayment";
	}
}
