/*
 * Dismiss listener that BaseDialog.dismissAndReset sets: once the dialog closes, it resets the
 * screen flow through ActivityProvider.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

import com.elnerio.android.lib.support.ActivityProvider;

final class ResetDismissListener 
	implements DialogInterface.OnDismissListener {

	final BaseDialog owner;

	ResetDismissListener(BaseDialog o) {
		owner = o;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		ActivityProvider.getInstance().reset();
	}
}
