package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Facebook Android SDK (3.0), which can't be had: there is no Facebook sign-in
 * here. See Session: sessions never open, so requests and dialogs end with Facebook's errors.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** A Graph API call needs an open session's access token; no session opens here. */
	public static List<Response> executeAndWait(Request... requests) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			Response response = new Response(null, new FacebookRequestError("OAuthException",
					"An active access token must be used to query " + request.graphPath
							+ (request.session == null ? "" : " (" + request.session + ")")));
			responses.add(response);
			if (request.callback != null)
				request.callback.onCompleted(response);
		}
		return responses;
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				executeAndWait(requests);
			}
		});
	}
}
