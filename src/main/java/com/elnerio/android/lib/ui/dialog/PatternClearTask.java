/*
 * Runnable that clears the owning dialog's pattern view when it is posted after a delay.
 */
package com.elnerio.android.lib.ui.dialog;

final class PatternClearTask implements Runnable {

	final PatternCreateDialog owner;
	
	PatternClearTask(PatternCreateDialog dialog) {
		owner = dialog;
	}
	
	@Override
	public final void run() {
		owner.patternView.clear();
	}
}
