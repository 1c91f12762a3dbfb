package com.elnerio.android.lib.task;

import android.content.Context;

/** Tells the server whether to keep the user's payment methods for the next checkout. */
public class RememberUserRequest extends ApiTask<Object> {

	public RememberUserRequest(Context context, boolean remember) {
		super(context);
		add("remember", remember);
	}

	@Override
	protected String getTaskName() {
		return "rememberUser";
	}
}
