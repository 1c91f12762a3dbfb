package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** Pays with a new source (Qiwi, Dwolla) from a registered device. */
public class RegisteredDevicePayment extends ApiTask<PaymentResult> {

	private final FundSourceType type;

	public RegisteredDevicePayment(Context context, FundSourceType type) {
		super(context);
		CheckoutSession session = CheckoutSession.getInstance();
		addPayment(session.getDouble("PAY_AMOUNT"), session.getString("CURRENCY_CODE"), session.getString("TRX_GUID"), type);
		add("phoneNumber", session.getUserInfo().getValues().get("phoneNumber"));
		this.type = type;
	}

	@Override
	protected String getTaskName() {
		return "devicePayment";
	}

	@Override
	protected PaymentResult parse(JSONObject response) {
		return paymentResult(type, response);
	}
}
