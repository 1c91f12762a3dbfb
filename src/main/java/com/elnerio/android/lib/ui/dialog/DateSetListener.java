/*
 * Receives the date picked in the birth-date picker, stores it on the owner for the next picker,
 * and writes it to the personal-number field.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {
	private final KlarnaPaymentDialog owner;

	DateSetListener(KlarnaPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// monthOfYear is zero-based like Calendar.MONTH, so year 1990, month 4, day 7 formats as
		// "07051990".
		cal.set(year, monthOfYear, dayOfMonth);
		owner.day = dayOfMonth;
		owner.month = monthOfYear;
		owner.year = year;
		owner.personalNumberField.setText(KlarnaPaymentDialog.birthDateFormat.format(cal.getTime()));
		// Moving focus away lets the field gain focus again later, which is what the focus
		// listener needs to reopen the picker.
		owner.nextButton.requestFocus();
	}
}
