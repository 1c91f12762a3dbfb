/*
 * Ends the whole checkout through the activity provider once its dialog is dismissed, whatever
 * caused the dismissal.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

import com.elnerio.android.lib.support.ActivityProvider;

final class ExitDismissListener implements DialogInterface.OnDismissListener {

	final PatternCreateDialog owner;
	
	ExitDismissListener(PatternCreateDialog dialog) {
		owner = dialog;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		ActivityProvider.getInstance().finishCheckout();
	}
}
