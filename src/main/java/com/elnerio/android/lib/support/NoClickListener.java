/*
 * Dismisses the error dialog that PaymentTask keeps in a static field, which onError must have
 * created first.
 */
package com.elnerio.android.lib.support;

import android.view.View;

final class NoClickListener implements View.OnClickListener {

	final PaymentTask paymentTask;

	NoClickListener(PaymentTask paymentTask) {
		this.paymentTask = paymentTask;
	}

	@Override
	public final void onClick(View v) {
		PaymentTask.errorDialog.dismiss();
	}

}
