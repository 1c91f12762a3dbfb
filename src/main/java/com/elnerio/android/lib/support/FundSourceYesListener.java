/*
 * Click handler for the Yes button of the payment error dialog. It dismisses the shared dialog,
 * clears the selected fund source, then sends a close code that depends on the remaining fund
 * sources.
 */
package com.elnerio.android.lib.support;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.FundSource;

import java.util.List;

final class FundSourceYesListener implements View.OnClickListener {
    final FundSourceTask task;

    FundSourceYesListener(FundSourceTask fundSourceTask) {
        task = fundSourceTask;
    }

    @Override
    public final void onClick(View view) {
        List fundSources = CheckoutSession.getInstance().getFundSources();
        FundSourceTask.errorDialog.dismiss();
        CheckoutSession.getInstance().setValue("SELECTED_FUND_SOURCE", (Object) null);
        // Code 9 when there are no fund sources, or only one whose id matches the failed task's;
        // otherwise code 6.
        if (fundSources.isEmpty() || (
            (fundSources.size() == 1) &&
             (((FundSource)fundSources.get(0)).getId() == task.fundSource.getId()))) {
            task.callback.dismissWithCode(9);
            return;
        }
        task.callback.dismissWithCode(6);
    }
}
