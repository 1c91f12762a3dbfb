package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.support.ImageLoader2;

import java.util.Map;

import org.json.JSONObject;

/** Pays by invoice (Klarna) with the customer's details. */
public class KlarnaPaymentTask extends ApiTask<PaymentResult> {

	public KlarnaPaymentTask(Context context, ImageLoader2 loader, double amount, String currency, String sessionId) {
		super(context);
		addPayment(amount, currency, sessionId, FundSourceType.Klarna);
		for (Map.Entry<String, Object> entry : CheckoutSession.getInstance().getUserInfo().getValues().entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	@Override
	protected String getTaskName() {
		return "klarnaPayment";
	}

	@Override
	protected PaymentResult parse(JSONObject response) {
		return paymentResult(FundSourceType.Klarna, response);
	}
}
