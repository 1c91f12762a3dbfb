package com.elnerio.android.lib.support;

import android.content.Context;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.task.ApiTask;
import com.elnerio.android.lib.ui.dialog.BaseDialog;

/**
 * Sends the given requests in turn, then closes the dialog and ends the checkout.
 */
public final class DialogRequestTask extends AsyncTaskBase {

	private final BaseDialog dialog;

	public DialogRequestTask(Context context, BaseDialog dialog) {
		super(context, ResourceHelper.getString(R.string.processing));
		this.dialog = dialog;
	}

	@Override
	protected Object runInBackground(Object[] params) throws ApiException {
		for (Object task : params) {
			((ApiTask) task).execute();
		}
		return null;
	}

	@Override
	protected void onSuccess(Object result) {
		dialog.dismissAndReset();
	}
}
