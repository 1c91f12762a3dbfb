/*
 * Click handler for the No button of the payment error dialog; it only dismisses the shared
 * dialog.
 */
package com.elnerio.android.lib.support;

import android.view.View;

final class FundSourceNoListener implements View.OnClickListener {
    final FundSourceTask task;
    FundSourceNoListener(FundSourceTask fundSourceTask) {
        task = fundSourceTask;
    }

    @Override
    public final void onClick(View view) {
        FundSourceTask.errorDialog.dismiss();
    }
}
