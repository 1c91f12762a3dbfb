package com.elnerio.android.lib.task;

import android.content.Context;

/** Asks for the result of a carrier-billed payment in the sandbox. */
public class CarrierBillingSandboxPaymentTask extends CarrierBillingPaymentTask {

	public CarrierBillingSandboxPaymentTask(Context context, String sessionId) {
		super(context, sessionId);
	}

	@Override
	protected String getTaskName() {
		return "sandboxCarrierBillingPayment";
	}
}
