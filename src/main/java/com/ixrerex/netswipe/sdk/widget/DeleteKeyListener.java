/*
 * On the year field, a delete key pressed while the year is already empty moves focus back to the
 * month field. It always returns false, so the key is still processed normally.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.view.KeyEvent;
import android.view.View;

class DeleteKeyListener implements View.OnKeyListener {

	final DateInputField dateField;

	DeleteKeyListener(DateInputField dateField) {
		this.dateField = dateField;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DEL && dateField.yearField.getText().length() == 0) {
			dateField.monthField.requestFocus();
			return false;
		}
		return false;
	}

}
