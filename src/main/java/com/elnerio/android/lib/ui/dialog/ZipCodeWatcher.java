/*
 * After each edit, once ownerIdField holds exactly 9 characters, moves focus to the zip field when
 * ZIP_CODE_REQUIRED is set, or to the next button otherwise. Any other length leaves focus where
 * it is.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.elnerio.android.lib.CheckoutSession;

final class ZipCodeWatcher 
	implements TextWatcher {

	final AddCreditCardDialog owner;

	ZipCodeWatcher(AddCreditCardDialog o) {
		owner = o;
	}

	@Override
	public final void afterTextChanged(Editable edit) {
		// The else belongs to the inner if, so the next button gets focus only at 9 characters
		// with the flag off. Example: at 8 characters nothing changes.
		if (this.owner.ownerIdField.getText().length() == 9)
			if (CheckoutSession.getInstance().getBoolean("ZIP_CODE_REQUIRED"))
				this.owner.zipField.requestFocus();
			else
				this.owner.nextButton.requestFocus();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
