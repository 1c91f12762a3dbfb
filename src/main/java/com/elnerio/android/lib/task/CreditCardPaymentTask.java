package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.model.CreditCard2;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Pays with a card entered in this checkout, sending the whole card. */
public class CreditCardPaymentTask extends ApiTask<PaymentResult> {

	public CreditCardPaymentTask(Context context, CreditCard2 card, double amount, String currency, String sessionId) {
		super(context);
		addPayment(amount, currency, sessionId, FundSourceType.CreditCard);
		add("cardNumber", card.getCardNumber());
		add("cvv", card.getCvv());
		add("expirationDate", new SimpleDateFormat("MM/yyyy", Locale.US).format(card.getExpirationDate()));
		add("cardType", card.getCardType());
		add("cardHolderName", card.getCardHolderName());
		add("ownerId", card.getOwnerId());
		add("email", card.getEmail());
		add("zipCode", card.getZipCode());
	}

	@Override
	protected String getTaskName() {
		return "creditCardPayment";
	}

	@Override
	protected PaymentResult parse(JSONObject response) {
		return paymentResult(FundSourceType.CreditCard, response);
	}
}
