/*
 * Turns the scan view's local broadcasts into controller steps. It tracks scanState, starts the
 * login and OCR calls on the remote manager, stops location updates, and opens the scan or card
 * details view. It reads and writes the controller's package fields directly, and only while
 * startScanning's registration is active.
 */
package com.ixrerex.netswipe.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrerex.netswipe.sdk.enums.RemoteCallState;
import com.ixrerex.netswipe.sdk.enums.ScanState;

class ScanEventReceiver extends BroadcastReceiver {

    final NetswipeScanSDKController controller;

    ScanEventReceiver(NetswipeScanSDKController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The first start relies on the login that the controller's constructor already began.
        if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_STARTED")) {
            // scanning was started before, so log in again
            if (controller.scanState != ScanState.NOT_STARTED) {
                controller.remoteManager.startLoginTask();
            }
            controller.scanState = ScanState.SCANNING;
        } else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED")) {
            controller.cardPreviewImage = null;
            // The image is kept so that launchCardDetails can pass it to the details view as the
            // preview.
            controller.cardPreviewImage = intent.getByteArrayExtra("com.ixrerex.sdk.DATA_SCANNING_CARD_DETECTED");
            // The best fix so far, which may still be null, goes with the image. Updates stop
            // afterwards because later fixes would not reach this scan.
            controller.remoteManager.startOcrScanTask(controller.cardPreviewImage, controller.location);
            controller.stopLocationUpdates();
        } else if (action.equals("com.ixrerex.sdk.ACTION_ENTER_CARD_RESCAN")) {
            controller.launchScanActivity();
        } else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED")) {
            // Keying in drops pending remote calls and opens the details view with an empty card
            // information.
            controller.remoteManager.stop();
            controller.stopLocationUpdates();
            controller.scanState = ScanState.ENTER_CARD_DETAILS_MANUALLY;
            controller.launchCardDetails(new NetswipeCardInformation());
        } else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_FINISHED")) {
            controller.scanState = ScanState.ENTER_CARD_DETAILS_SCANNED;
            // The details view opens if input is enabled or the OCR call is still polling.
            // Otherwise the card is reported as finished only once the OCR call has finished, and
            // in any other state nothing happens.
            if (controller.cardDetailsInputEnabled || controller.remoteManager.getCurrentState() == RemoteCallState.INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING) {
                controller.launchCardDetails(controller.cardInfo);
            } else {
                if (controller.remoteManager.getCurrentState() == RemoteCallState.INITIATE_OCR_SCAN_CALL_FINISHED) {
                    controller.broadcastCardDetailsFinished(controller.cardInfo);
                }
            }
        }
    }
}
