/*
 * Runs after a part has lost focus and clears the background state only if neither the month nor
 * the year field regained focus in the meantime.
 */
package com.ixrerex.netswipe.sdk.widget;

class FocusResetRunnable implements Runnable {

	final FocusChangeListener focusListener;

	FocusResetRunnable(FocusChangeListener focusListener) {
		this.focusListener = focusListener;
	}

	@Override
	public void run() {
		if (!focusListener.dateField.focused) {
			focusListener.dateField.background.setState(new int[0]);
		}
	}

}
