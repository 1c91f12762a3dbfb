package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.model.enums.FundSourceType;

/** Pays with a source saved at the server, by its id, for the given app. */
public class FundSourcePaymentTask extends SavedFundSourcePayment {

	public FundSourcePaymentTask(Context context, String appKey, double amount, String currency, long fundSourceId, String sessionId,
			FundSourceType type) {
		super(context, null, amount, sessionId, fundSourceId, currency, type);
		add("appKey", appKey);
	}
}
