package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.CreditCard2;

/** Authorizes (holds, without charging) an entered card from a registered device. */
public class CardPayment extends CreditCardPaymentTask {

	public CardPayment(Context context, CreditCard2 card, String currency) {
		super(context, card, 0, currency, CheckoutSession.getInstance().getString("TRX_GUID"));
	}

	@Override
	protected String getTaskName() {
		return "authorizeCard";
	}
}
