package com.elnerio.android.lib.ui.dialog;

import android.view.View;

final class CountryFieldClickListener implements View.OnClickListener {

	final KlarnaPaymentDialog owner;

	CountryFieldClickListener(KlarnaPaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View view) {
		owner.showCountryPicker();
	}
}
