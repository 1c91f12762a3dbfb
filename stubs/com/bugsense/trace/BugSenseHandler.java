package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for BugSense's crash reporter (com.bugsense.trace.BugSenseHandler), which can't be had:
 * the reports that the app hands it go to the device log instead of a crash server.
 */
public class BugSenseHandler {
	private static final String TAG = "BugSense";
	private static String apiKey;

	public static void initAndStartSession(Context context, String key) {
		apiKey = key;
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "session closed");
		apiKey = null;
	}

	public static void sendExceptionMap(HashMap<String, String> extraData, Exception e) {
		Log.e(TAG, "exception " + extraData + (apiKey == null ? " (no session)" : ""), e);
	}
}
