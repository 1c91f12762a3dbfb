package com.ixrerex.netswipe.sdk.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Completes the month and moves on to the year: a first digit above 1 becomes "0" and the digit
 * (5 gives 05), and a third digit goes on into the year field (123 gives 12 and 3).
 */
class MonthWatcher implements TextWatcher {

	final DateInputField dateField;

	MonthWatcher(DateInputField dateField) {
		this.dateField = dateField;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String month = text.length() == 1 && text.charAt(0) > '1' ? "0" + text : text;
		String rest = "";
		if (month.length() > 2) {
			rest = month.substring(2);
			month = month.substring(0, 2);
		}
		if (!month.equals(text)) {
			dateField.monthField.removeTextChangedListener(dateField.monthWatcher);
			dateField.monthField.setText(month);
			dateField.monthField.setSelection(month.length());
			dateField.monthField.addTextChangedListener(dateField.monthWatcher);
		}
		if (month.length() == 2 && dateField.monthField.hasFocus() || rest.length() > 0) {
			if (rest.length() > 0)
				dateField.yearField.setText(rest);
			dateField.yearField.requestFocus();
			dateField.yearField.setSelection(dateField.yearField.getText().length());
		}
		dateField.updateValue();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
