/*
 * Wraps android.util.Log with five level methods, each forwarding its tag and message only when
 * TRACE_MODE is true; as that constant is false here, every call returns without logging anything.
 */
package com.ralnonex.lib.utils;

public class Log {

	/**
	 * Compile-time constant that gates every forwarding call; set it to true to let messages reach
	 * android.util.Log.
	 */
	public static final boolean TRACE_MODE = false;
	public static final boolean TESTING_TRACE_MODE = false;
	
	public static void i(String TAG, String description) {
		if ( TRACE_MODE ) {
			android.util.Log.i(TAG,description);
		}
	}
	
	public static void e(String TAG, String description) {
		if ( TRACE_MODE ) {
			android.util.Log.e(TAG,description);
		}
	}
	
	public static void d(String TAG, String description) {
		if ( TRACE_MODE ) {
			android.util.Log.d(TAG,description);
		}
	}
	
	public static void v(String TAG, String description) {
		if ( TRACE_MODE ) {
			android.util.Log.v(TAG,description);
		}
	}
	
	public static void w(String TAG, String description) {
		if ( TRACE_MODE ) {
			android.util.Log.w(TAG,description);
		}
	}
}
