package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's Session (the 3.0 API that the app calls), which can't be had:
 * there is no Facebook sign-in here, so every attempt to open a session ends in
 * CLOSED_LOGIN_FAILED and its callback gets a FacebookOperationCanceledException, as when the user
 * backs out of Facebook's login.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public static class ReauthorizeRequest {
		StatusCallback callback;

		public ReauthorizeRequest(Activity activity, List<String> permissions) {
		}

		public ReauthorizeRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Without the login UI there is no cached token to open with, so no session (null). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI) {
		return openActiveSession(activity, allowLoginUI, new OpenRequest(activity));
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, OpenRequest request) {
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(request);
		return session;
	}

	public static Session openActiveSessionForPublish(Activity activity, boolean allowLoginUI, OpenRequest request) {
		return openActiveSession(activity, allowLoginUI, request);
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null)
			bundle.putString("com.facebook.sdk.Session.state", session.state.name());
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void openForRead(OpenRequest request) {
		fail(request.callback);
	}

	public void openForRead(Activity activity) {
		openForRead(new OpenRequest(activity));
	}

	public void openForPublish(OpenRequest request) {
		fail(request.callback);
	}

	public void reauthorizeForPublish(ReauthorizeRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Session: an attempt was made to reauthorize a session that is not open");
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	private void fail(final StatusCallback callback) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		if (callback != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, state, new FacebookOperationCanceledException("Facebook sign-in is not available"));
				}
			});
	}

	@Override
	public String toString() {
		return "{Session state:" + state + "}";
	}
}
