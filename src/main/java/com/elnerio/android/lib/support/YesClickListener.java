package com.elnerio.android.lib.support;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.FundSource;

import java.util.List;

/**
 * Closes the error dialog and clears the selected fund source. The payment dialog then closes with
 * 9 when no other source remains, for example only the failed one, and with 6 otherwise.
 */
final class YesClickListener implements View.OnClickListener {
	final PaymentTask paymentTask;

	YesClickListener(PaymentTask paymentTask) {
		this.paymentTask = paymentTask;

	}

	@Override
	public final void onClick(View v) {
		List<FundSource> fundSources = CheckoutSession.getInstance().getFundSources();
		PaymentTask.errorDialog.dismiss();
		CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", null);
		if (fundSources.isEmpty()
				|| (fundSources.size() == 1 && fundSources.get(0).getId() == paymentTask.fundSource.getId())) {
			paymentTask.callback.dismissWithCode(9);
		} else {
			paymentTask.callback.dismissWithCode(6);
		}
	}
}
