package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/** Pays with a source saved at the server, by its id. */
public class SavedFundSourcePayment extends ApiTask<PaymentResult> {

	private final FundSourceType type;

	public SavedFundSourcePayment(Context context, String description, double amount, String reference, long fundSourceId, String currency,
			FundSourceType type) {
		super(context);
		addPayment(amount, currency, reference, type);
		add("fundSourceId", fundSourceId);
		add("description", description);
		this.type = type;
	}

	@Override
	protected String getTaskName() {
		return "fundSourcePayment";
	}

	@Override
	protected PaymentResult parse(JSONObject response) {
		return paymentResult(type, response);
	}
}
