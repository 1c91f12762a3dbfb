/*
 * Opens the birth-date picker when the date-mode personal-number field is tapped, starting it at
 * the owner's stored day, month and year.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.DatePickerDialog;
import android.view.View;

final class DateFieldClickListener implements View.OnClickListener {
	private final KlarnaPaymentDialog owner;
	
	DateFieldClickListener(KlarnaPaymentDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		// Creating a picker only when none is showing keeps a second picker from stacking on top
		// of the first.
		if (owner.datePickerDialog == null || owner.datePickerDialog.isShowing() == false) {
            owner.datePickerDialog = new DatePickerDialog(owner.getContext(), owner.dateSetListener, owner.year, owner.month, owner.day);
			owner.datePickerDialog.show();
        }
	}
}
