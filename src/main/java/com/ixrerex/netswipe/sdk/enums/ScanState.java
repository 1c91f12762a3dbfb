package com.ixrerex.netswipe.sdk.enums;

/**
 * Step of the scan flow.
 */
public enum ScanState {
    NOT_STARTED,
    SCANNING,
    ENTER_CARD_DETAILS_SCANNED,
    ENTER_CARD_DETAILS_MANUALLY
}
