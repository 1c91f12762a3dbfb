package com.ixrerex.netswipe.sdk.core;

/**
 * Receives the outcome of a scan started with {@link NetswipeScanSDK#openNetswipeScanner()}.
 */
public interface INetswipeScannerCallback {

    /**
     * The user left the scanner without a result.
     */
    void netswipeScannerDidCancel();

    /**
     * A card was scanned or keyed in.
     *
     * @param cardInformation the card's details
     */
    void netswipeScannerDidFinishWithCardInfo(NetswipeCardInformation cardInformation);

    /**
     * The device can't scan (it has no camera).
     */
    void platformNotSupported();
}
