package com.ixrerex.netswipe.sdk.enums;

/**
 * State of a remote OCR request while it is polled.
 */
public enum OcrStatus {
    OK,
    PENDING,
    TIMEOUT,
    NOT_READABLE,
    UNKNOWN
}
