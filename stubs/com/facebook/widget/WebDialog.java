package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/*
 * Stand-in for the Facebook SDK's WebDialog (3.0), a sign-in service that is not rebuilt: the
 * requests dialog sends at once to the ids of its "to" parameter, as if the user confirmed, and
 * completes with a request id and "to[i]" for each id. Without an open session it is cancelled.
 */
public class WebDialog {
	private static int requests;

	public interface OnCompleteListener {
		void onComplete(Bundle values, com.facebook.FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	private final RequestsDialogBuilder builder;

	WebDialog(RequestsDialogBuilder builder) {
		this.builder = builder;
	}

	public void show() {
		final OnCompleteListener listener = builder.listener;
		if (listener == null)
			return;
		final Bundle values = new Bundle();
		if (builder.session != null && builder.session.isOpened()) {
			values.putString("request", String.valueOf(++requests));
			String[] to = builder.parameters.getString("to", "").split(",");
			for (int i = 0; i < to.length; i++)
				values.putString("to[" + i + "]", to[i]);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (values.isEmpty())
					listener.onComplete(null, new FacebookOperationCanceledException("User canceled request."));
				else
					listener.onComplete(values, null);
			}
		});
	}
}
