package com.elnerio.android.lib.task;

import android.app.Activity;

/** Checks the user's pattern (PIN) at the server before a payment; a wrong one fails. */
public class CheckPinTask extends SetPinTask {

	public CheckPinTask(Activity activity, String pattern) {
		super(activity, pattern);
	}

	@Override
	protected String getTaskName() {
		return "checkPin";
	}
}
