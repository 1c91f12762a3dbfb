/*
 * Text watcher for the card dialog that moves focus to the expiry year field once the expiry month
 * field holds exactly two characters; the other two callbacks do nothing.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;

final class ExpiryFormatWatcher implements TextWatcher {

	final AddCreditCardDialog owner;
	ExpiryFormatWatcher(AddCreditCardDialog arg)
	{
		this.owner = arg;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		// Reads the owner's month field rather than s. A third character (length 3) leaves focus
		// where it is.
		if (owner.expMonthField.getText().length() == 2)
			owner.expYearField.requestFocus();
		
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

}
