/*
 * Dismiss listener that BaseDialog.dismissWithCode sets: after the dialog closes, it shows the
 * screen for the stored code through ActivityProvider, with false as the second argument.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

import com.elnerio.android.lib.support.ActivityProvider;

final class ResultDismissListener 
	implements DialogInterface.OnDismissListener {

	final BaseDialog owner;

	final int resultCode;

	ResultDismissListener(BaseDialog dialog, int code) {
		owner = dialog;
		resultCode = code;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		ActivityProvider.getInstance().showScreen(resultCode, Boolean.valueOf(false));
	}
}
