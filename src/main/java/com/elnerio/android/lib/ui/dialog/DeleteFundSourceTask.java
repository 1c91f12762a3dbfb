/*
 * Runs the fund source delete request off the UI thread and, on success, brings the payment method
 * dialog up to date. request sends only the first ApiTask passed to execute. onSuccess then drops
 * the item at selectedIndex from the session's list, sets a fresh list adapter and closes the
 * confirmation popup.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.ApiException;
import com.elnerio.android.lib.support.AsyncTaskBase;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.task.ApiTask;
import com.elnerio.android.lib.adapter.FundSourceAdapter;

final class DeleteFundSourceTask extends AsyncTaskBase {
	final PaymentMethodDialog owner;
	
	protected DeleteFundSourceTask(PaymentMethodDialog owner, Context context) {
		super(context, ResourceHelper.getString(R.string.connecting));
		this.owner = owner;
	}

	@Override
	protected final Object request(Object[] tasks) throws ApiException {
		return ((ApiTask[]) tasks)[0].send();
	}

	@Override
	protected final void showError() {
		// This method neither dismisses the confirmation popup nor resets selectedIndex.
		String message = e.getMessage();
		ActivityProvider.getInstance().showError(message);
	}

	@Override
	protected final void onSuccess(Object result) {
        // Removal must happen before selectedIndex is reset to -1 below. For example, with index 2
        // the third fund source is removed and the later ones shift down by one.
        CheckoutSession.getInstance().getFundSources().remove(this.owner.selectedIndex);
        this.owner.fundSources = CheckoutSession.getInstance().getFundSources();
        // A new adapter is set so the list shows the shortened collection, with the same delete
        // and select listeners.
        FundSourceAdapter adapter = new FundSourceAdapter(this.owner.getContext(), this.owner.fundSources, this.owner.onDeleteListener, this.owner.onSelectListener);
        this.owner.list.setAdapter(adapter);
        this.owner.selectedIndex = -1;
        this.owner.dialog.dismiss();
	}
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

}
