package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/*
 * Stand-in for the Facebook Android SDK (3.0), which can't be had: there is no Facebook sign-in
 * here. See Session: sessions never open, so requests and dialogs end with Facebook's errors.
 */
public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, com.facebook.FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}

	private final OnCompleteListener listener;

	WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	/** The requests dialog is Facebook's web page; without it the dialog ends as cancelled. */
	public void show() {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onComplete(null, new FacebookOperationCanceledException("Facebook dialogs are not available"));
				}
			});
	}
}
