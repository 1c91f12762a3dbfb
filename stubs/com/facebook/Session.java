package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's Session (the 3.0 API that the app calls), a sign-in service that
 * is not rebuilt. Opening with the login UI starts the stand-in LoginActivity for a result, which
 * approves at once (every asked permission, publish included) for one local user (see Request.ME);
 * the session then opens and keeps a token in the app's preferences, so a later Session loads it
 * (CREATED_TOKEN_LOADED) and opens without UI. Callbacks run on the main looper.
 */
public class Session {
	static final int LOGIN_REQUEST_CODE = 64206;
	private static final String PREFS = "com.facebook.standin", TOKEN = "token";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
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
		final Activity activity;
		StatusCallback callback;

		public ReauthorizeRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
		}

		public ReauthorizeRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;
	private final SharedPreferences prefs;
	private SessionState state;
	private StatusCallback callback;

	public Session(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		state = prefs.contains(TOKEN) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a new active session from the saved token, or with the login UI when allowed; else null. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI) {
		return openActiveSession(activity, allowLoginUI, new OpenRequest(activity));
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, OpenRequest request) {
		Session session = new Session(activity);
		if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI)
			return null;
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
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			state = SessionState.OPENED;
			post(null);
		} else {
			state = SessionState.OPENING;
			request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), LOGIN_REQUEST_CODE);
		}
	}

	public void openForRead(Activity activity) {
		openForRead(new OpenRequest(activity));
	}

	public void openForPublish(OpenRequest request) {
		openForRead(request);
	}

	public void reauthorizeForPublish(ReauthorizeRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Session: an attempt was made to reauthorize a session that is not open");
		callback = request.callback;
		request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), LOGIN_REQUEST_CODE);
	}

	/** Ends the login UI: the session opens when the user approved, else the login fails. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE)
			return false;
		if (resultCode == Activity.RESULT_OK) {
			state = isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
			prefs.edit().putString(TOKEN, Request.ME_ID).commit();
			post(null);
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			post(new FacebookOperationCanceledException("User canceled log in."));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		prefs.edit().remove(TOKEN).commit();
		state = SessionState.CLOSED;
	}

	private void post(final Exception exception) {
		final StatusCallback callback = this.callback;
		final SessionState state = this.state;
		if (callback != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, state, exception);
				}
			});
	}

	@Override
	public String toString() {
		return "{Session state:" + state + "}";
	}
}
