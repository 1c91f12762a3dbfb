/*
 * Writes through android.util.Log: errors always, debug lines only while debugEnabled is set,
 * which starts false.
 */
package com.ixrerex.netswipe.sdk.util.log;

import android.util.Log;

public class DebugLog
{

    public static boolean debugEnabled = false;

    public static void logError(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message)
    {
        if (debugEnabled)
            Log.d(tag, message);
    }
}
