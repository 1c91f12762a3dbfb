/*
 * Dismiss listener that BaseDialog.onBackPressed sets only when the screen stack has more than one
 * entry, so both pops below find an entry.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

import com.elnerio.android.lib.support.ActivityProvider;

final class StepBackDismissListener 
	implements DialogInterface.OnDismissListener {

	final BaseDialog owner;

	StepBackDismissListener(BaseDialog o) {
		owner = o;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// drop the current screen, then reopen the one below it
		ActivityProvider.getInstance().getScreenStack().pop();
		// The value popped second is the screen that is reopened. Example: with 2 on top of 7, 2
		// is dropped, 7 is popped, and 7 is shown.
		Integer partialResult = ActivityProvider.getInstance().getScreenStack().pop();
		// The flag passed to showScreen is true only when getCurrentScreen reports 1 after both
		// pops.
		int level = ActivityProvider.getInstance().getCurrentScreen();
		ActivityProvider.getInstance().showScreen(partialResult.intValue(), Boolean.valueOf(level == 1));
	}
}
