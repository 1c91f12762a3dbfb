package com.elnerio.android.lib.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a request off the UI thread, with an optional progress message. Subclasses override one of
 * the work hooks (runInBackground, runTask, request, performTask), one of the error hooks (onError,
 * onTaskError, onFailure, showError) and one of the success hooks (onSuccess, onTaskSuccess); the
 * error is in both error and e.
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Void, Object> {

	protected Context context;
	protected Exception error;
	protected Exception e;
	private String message;
	private ProgressDialog progress;

	public AsyncTaskBase(Context context) {
		this(context, null);
	}

	public AsyncTaskBase(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	protected Object runInBackground(Object[] params) throws ApiException {
		return runTask(params);
	}

	protected Object runTask(Object[] params) throws ApiException {
		return request(params);
	}

	protected Object request(Object[] params) throws ApiException {
		return performTask(params);
	}

	protected Object performTask(Object[] params) throws ApiException {
		return null;
	}

	protected void onError() {
		onTaskError();
	}

	protected void onTaskError() {
		onFailure();
	}

	protected void onFailure() {
		showError();
	}

	protected void showError() {
		ActivityProvider.getInstance().showError(error.getMessage());
	}

	protected void onSuccess(Object result) {
		onTaskSuccess(result);
	}

	protected void onTaskSuccess(Object result) {
	}

	@Override
	protected void onPreExecute() {
		if (message != null) {
			progress = ProgressDialog.show(context, null, message, true);
		}
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {
			return runInBackground(params);
		} catch (Exception ex) {
			error = ex;
			e = ex;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		dismissProgress();
		if (error != null) {
			ActivityProvider.getInstance().setLastError(error.getMessage());
			onError();
		} else {
			onSuccess(result);
		}
	}

	@Override
	protected void onCancelled() {
		dismissProgress();
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}
}
