package com.ixrerex.netswipe.sdk.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Copies each change of the year into the combined value.
 */
class YearWatcher implements TextWatcher {

	final DateInputField dateField;

	YearWatcher(DateInputField dateField) {
		this.dateField = dateField;
	}

	@Override
	public void afterTextChanged(Editable s) {
		dateField.updateValue();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
