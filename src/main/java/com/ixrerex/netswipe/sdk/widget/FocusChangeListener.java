/*
 * Shared by the month and year fields of a DateInputField to keep its background looking focused
 * while either field has focus. Gaining focus sets the focused states once, and losing focus
 * clears the flag and posts a FocusResetRunnable.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.view.View;

class FocusChangeListener implements View.OnFocusChangeListener {

	final DateInputField dateField;

	FocusChangeListener(DateInputField dateField) {
		this.dateField = dateField;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (!dateField.focused) {
				dateField.background.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_window_focused });
				dateField.focused = true;
			}
		} else {
			dateField.focused = false;
			// Posting defers the reset: when focus moves from month to year, the loss fires before
			// the gain, so the gain sets focused back to true before the runnable checks it.
			dateField.textField.post(new FocusResetRunnable(this));
		}
	}

}
