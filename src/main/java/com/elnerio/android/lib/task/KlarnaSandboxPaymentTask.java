package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.support.ImageLoader2;

/** Pays by invoice (Klarna) in the sandbox. */
public class KlarnaSandboxPaymentTask extends KlarnaPaymentTask {

	public KlarnaSandboxPaymentTask(Context context, ImageLoader2 loader, double amount, String currency, String sessionId) {
		super(context, loader, amount, currency, sessionId);
	}

	@Override
	protected String getTaskName() {
		return "sandboxKlarnaPayment";
	}
}
