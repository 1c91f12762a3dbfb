package com.ralnonex.lib;

/**
 * Build-wide switches of the app.
 */
public class RalnonexConfig {
	/** Demo mode: every radio reading is red and the alert and feedback windows are short. */
	public static boolean DEMO_VERSION = false;

	/** Lets the dashboard's tabs be changed by swiping the pager. */
	public static boolean VIEW_PAGER_ENABLED = true;

	/** Base address of the app's server, no trailing slash. */
	public static String SERVER_URL = "http://127.0.0.1:8765";
}
