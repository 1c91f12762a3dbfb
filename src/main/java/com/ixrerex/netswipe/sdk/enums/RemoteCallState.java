package com.ixrerex.netswipe.sdk.enums;

/**
 * Progress of the remote calls: load balancer, client login, OCR scan.
 */
public enum RemoteCallState {
    LOAD_BALANCER_CALL_FINISHED,
    CLIENT_LOGIN_CALL_PENDING,
    CLIENT_LOGIN_CALL_FINISHED,
    INITIATE_OCR_SCAN_CALL_PENDING,
    INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING,
    INITIATE_OCR_SCAN_CALL_FINISHED
}
