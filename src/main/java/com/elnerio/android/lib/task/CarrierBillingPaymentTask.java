package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** Asks for the result of a payment billed by SMS to the phone operator. */
public class CarrierBillingPaymentTask extends ApiTask<PaymentResult> {

	public CarrierBillingPaymentTask(Context context, String sessionId) {
		super(context);
		CheckoutSession session = CheckoutSession.getInstance();
		addPayment(session.getDouble("PAY_AMOUNT"), session.getString("CURRENCY_CODE"), sessionId, FundSourceType.CarrierBilling);
		add("operator", session.getString("MOBILE_OPERATOR_NAME"));
	}

	@Override
	protected String getTaskName() {
		return "carrierBillingPayment";
	}

	@Override
	protected PaymentResult parse(JSONObject response) {
		return paymentResult(FundSourceType.CarrierBilling, response);
	}
}
