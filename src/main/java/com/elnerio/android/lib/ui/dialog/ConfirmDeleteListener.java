/*
 * Handles Yes in the delete confirmation by sending a delete request for the selected fund source
 * through a DeleteFundSourceTask.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.View;

import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.task.ApiTask;
import com.elnerio.android.lib.task.DeleteFundSourceRequest;

final class ConfirmDeleteListener implements View.OnClickListener {
	final FundSourceDeleteListener owner;
	
	ConfirmDeleteListener(FundSourceDeleteListener owner) {
		this.owner = owner;
	}

	public final void onClick(View view) {
        // The id comes from owner.fundSources at selectedIndex, which FundSourceDeleteListener
        // set, so that index must still be valid here.
        DeleteFundSourceRequest task = new DeleteFundSourceRequest(this.owner.owner.getContext(), ((FundSource)this.owner.owner.fundSources.get(this.owner.owner.selectedIndex)).getId());
        DeleteFundSourceTask deleteTask = new DeleteFundSourceTask(owner.owner, owner.owner.getContext());
        deleteTask.execute(new ApiTask[]{task});
	}
}
