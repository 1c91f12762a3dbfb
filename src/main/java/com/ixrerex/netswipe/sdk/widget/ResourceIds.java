package com.ixrerex.netswipe.sdk.widget;

import android.graphics.Typeface;

/**
 * Ids of the views that the SDK builds in code, and the typeface set for its texts.
 */
public class ResourceIds {

    public static final int ANCHOR_VIEW_ID = 0x4e530001;
    public static final int PORTRAIT_HINT_ID = 0x4e530002;
    public static final int LANDSCAPE_HINT_ID = 0x4e530003;
    public static final int ERROR_TEXT_VIEW_ID = 0x4e530004;
    public static final int SCAN_AGAIN_BUTTON_ID = 0x4e530005;
    public static final int KEY_IN_BUTTON_ID = 0x4e530006;

    public static Typeface customTypeface = null;
}
