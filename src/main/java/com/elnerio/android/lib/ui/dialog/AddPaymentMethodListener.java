/*
 * Click handler for the add-payment-method button of PaymentMethodDialog. It records the click,
 * then closes the dialog with code 2 when credit card is the only fund source type on offer, and
 * with code 9 otherwise.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.support.Analytics;

import java.util.List;

final class AddPaymentMethodListener implements android.view.View.OnClickListener {
	final PaymentMethodDialog dialog;
	AddPaymentMethodListener(PaymentMethodDialog arg)
	{
	  this.dialog = arg;
	}


	@Override
	public final void onClick(View v) {

		Analytics.trackClick(dialog.getDialogName(), "btn_Add_New_FS");
		List<FundSourceType> fundTypes = CheckoutSession.getInstance().getFundSourceManager().getTypes();
		// Code 2 needs exactly one type. An empty list, or several types even when CreditCard is
		// among them, falls through to code 9.
		if ((fundTypes.size() == 1) && (fundTypes.contains(FundSourceType.CreditCard)))
		{
			dialog.dismissWithCode(2);
			return;
		}
		dialog.dismissWithCode(9);
	}
}
