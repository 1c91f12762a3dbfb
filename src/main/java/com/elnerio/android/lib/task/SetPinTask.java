package com.elnerio.android.lib.task;

import android.app.Activity;

import com.elnerio.android.lib.support.Crypto;

/** Saves the user's pattern (PIN) at the server, hashed. */
public class SetPinTask extends ApiTask<Void> {

	public SetPinTask(Activity activity, String pattern) {
		super(activity);
		add("pin", Crypto.hashSha1(pattern));
	}

	@Override
	protected String getTaskName() {
		return "setPin";
	}
}
