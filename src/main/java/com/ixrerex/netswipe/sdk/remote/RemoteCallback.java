package com.ixrerex.netswipe.sdk.remote;

import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.OcrStatus;

/**
 * This interface provides callback methods used to communicate success/error
 * events of remote ocr calls.
 *
 */
public interface RemoteCallback {

    void onStarted();

    void onFinished();

    void onRetry();

    void onCancelled();

    /**
     * Transmit detailed information of current ocr status.
     *
     * @param numProgressUpdates number of progress updates sent by server for this session.
     * @param status             a status enum.
     * @param cardInformation    Detailed ocr results.
     */
    void onProgress(int numProgressUpdates, OcrStatus status, NetswipeCardInformation cardInformation);

    /**
     * Transmit ocr results.
     *
     * @param cardInformation Detailed ocr results.
     */
    void onCardResult(NetswipeCardInformation cardInformation);

    /**
     * An error occurred.
     *
     * @param errorMessage description of the error
     */
    void onError(String errorMessage);
}
