/*
 * Set on the personal-number field in personal-number mode to replace the date-picker focus
 * listener, so focus no longer opens a picker.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.View;

final class IgnoreFocusListener implements View.OnFocusChangeListener {
	final KlarnaPaymentDialog owner;

	IgnoreFocusListener(KlarnaPaymentDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// do nothing
	}
}
