/*
 * Handles No in the delete confirmation: it clears the owner dialog's selected index to -1 and
 * closes the popup without deleting anything.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.View;

final class CancelDeleteListener implements View.OnClickListener {
	final FundSourceDeleteListener owner;
	
	CancelDeleteListener(FundSourceDeleteListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
	       this.owner.owner.selectedIndex = -1;
	       this.owner.owner.dialog.dismiss();
	}

}
