/*
 * Reports whether the tracking URL string resource holds a value, treating an empty string as
 * absent.
 */
package com.ralnonex.lib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralnonex.lib.R;

public class ConfigUtils {

    public static boolean hasTrackingUrl(Context context) {

        if ( TextUtils.isEmpty(context.getString(R.string.config_tracking_url)))
            return false;

        return true;
    }
}
