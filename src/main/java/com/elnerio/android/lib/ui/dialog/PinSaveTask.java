/*
 * Saves the confirmed pattern PIN by running the API task passed to execute. On success it marks
 * the PIN as set in the session and shows the saved overlay; on failure it shows a generic error.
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
import com.elnerio.android.lib.view.pattern.PatternStatus;

final class PinSaveTask extends AsyncTaskBase {

	final PatternCreateDialog owner;
	
	protected PinSaveTask(PatternCreateDialog dialog, Context context) {
		super(context);
		owner = dialog;
	}

	@Override
	protected final Object performTask(Object[] params) throws ApiException {
		// Only the first element runs; onPatternDetected passes a single SetPinTask.
		return (Void) ((ApiTask[]) params)[0].perform();
	}

	@Override
	protected final void onFailure() {
		ActivityProvider.getInstance().showError(ResourceHelper.getString(R.string.error_default_message));
	}

	@Override
	protected final void onSuccess(Object result) {
		CheckoutSession.getInstance().put("IS_PIN_SET", true);
		owner.postHide(owner.patternView);
		new DelayedFlashTask(owner, owner.savedLayout).execute();
	}
	
	@Override
	protected final void onPreExecute() {
		// Marks the drawing as correct before the save starts, so the match is shown while the
		// request runs.
		owner.patternView.setStatus(PatternStatus.Correct);
		super.onPreExecute();
	}
}
