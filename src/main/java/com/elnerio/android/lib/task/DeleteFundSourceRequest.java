package com.elnerio.android.lib.task;

import android.content.Context;

/** Deletes a saved source at the server. */
public class DeleteFundSourceRequest extends ApiTask<Object> {

	public DeleteFundSourceRequest(Context context, long fundSourceId) {
		super(context);
		add("fundSourceId", fundSourceId);
	}

	@Override
	protected String getTaskName() {
		return "deleteFundSource";
	}
}
