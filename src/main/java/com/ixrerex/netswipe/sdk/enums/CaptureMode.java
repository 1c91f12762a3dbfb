package com.ixrerex.netswipe.sdk.enums;

/**
 * How the scan view follows the device orientation: NONE and PSEUDO pin the activity to its
 * natural orientation (PSEUDO turns the views instead), NATIVE lets the activity rotate.
 */
public enum CaptureMode {
    NONE,
    PSEUDO,
    NATIVE
}
