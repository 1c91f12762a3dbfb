package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent), which can't be had: the
 * events, errors and sessions that the app reports go to the device log instead of Flurry's servers.
 */
public class FlurryAgent {
	private static final String TAG = "Flurry";
	private static int sessions;

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start, open sessions " + (++sessions));
	}

	public static void onEndSession(Context context) {
		if (sessions > 0)
			sessions--;
		Log.i(TAG, "session end, open sessions " + sessions);
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.e(TAG, "error " + errorId + " in " + errorClass + ": " + message);
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setLocationCriteria(Criteria criteria) {
	}

	public static void setUseHttps(boolean useHttps) {
	}
}
