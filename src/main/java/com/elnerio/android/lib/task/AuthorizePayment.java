package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** Authorizes a saved source, by its id. */
public class AuthorizePayment extends ApiTask<PaymentResult> {

	public AuthorizePayment(Context context, long fundSourceId) {
		super(context);
		add("fundSourceId", fundSourceId);
		add("currency", CheckoutSession.getInstance().getString("CURRENCY_CODE"));
		add("sessionId", CheckoutSession.getInstance().getString("TRX_GUID"));
	}

	@Override
	protected String getTaskName() {
		return "authorizeFundSource";
	}

	@Override
	protected PaymentResult parse(JSONObject response) {
		return paymentResult(FundSourceType.PayPal, response);
	}
}
