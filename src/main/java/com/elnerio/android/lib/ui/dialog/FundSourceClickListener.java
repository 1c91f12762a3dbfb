/*
 * Turns a tap on a saved fund source into the session's selected fund source and closes the
 * payment method dialog with code 1. This happens only outside authorize mode; in authorize mode
 * the tap does nothing.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.support.ImageLoader2;

final class FundSourceClickListener implements View.OnClickListener {
	final PaymentMethodDialog owner;
	
	FundSourceClickListener(PaymentMethodDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		CheckoutSession session = CheckoutSession.getInstance();
		if (!session.getBoolean("IS_AUTHORIZE")) {
			int viewId = view.getId();
			// The view id is used as the index into owner.fundSources, so each row's id must equal
			// its position.
			FundSource fundSource = this.owner.fundSources.get(viewId);
			if (fundSource.getType().name().equals("Klarna") || fundSource.getType().name().equals("Dwolla")) {
				try {
					String type = fundSource.getType().name();
					ImageLoader2.load(type);
				} catch (Exception exception) {
					// If loading fails, the error is shown and logged, and nothing is selected or
					// dismissed.
					AlertDialog alertDialog = new AlertDialog.Builder(this.owner.getContext()).setMessage(exception.getMessage()).create();
					alertDialog.show();
					Log.e(this.owner.getDialogName(), exception.getMessage());
					return;
				}
			}
	        CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", fundSource);
	        this.owner.dismissWithCode(1);
		}
	}

}
