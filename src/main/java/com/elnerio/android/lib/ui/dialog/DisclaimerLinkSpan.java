package com.elnerio.android.lib.ui.dialog;

import android.text.style.ClickableSpan;
import android.view.View;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ResourceHelper;

/** Shows the invoice disclaimer in full. */
final class DisclaimerLinkSpan extends ClickableSpan {

	private final KlarnaPaymentDialog owner;

	DisclaimerLinkSpan(KlarnaPaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public void onClick(View view) {
		new MessageDialog(owner.getContext(), ResourceHelper.getString(R.string.klarna_product_name),
				ResourceHelper.getString(R.string.klarna_de_disclaimer), true, null).show();
	}
}
