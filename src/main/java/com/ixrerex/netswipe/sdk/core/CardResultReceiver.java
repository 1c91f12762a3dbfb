package com.ixrerex.netswipe.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

class CardResultReceiver extends BroadcastReceiver {

    final NetswipeScanSDK controller;


    CardResultReceiver(NetswipeScanSDK controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both actions are ignored while no listener is set. On either one, the listener call
        // comes last, after the receiver is unregistered and scanning is stopped. A missing card
        // extra reaches the listener as null.
        if (action.equals("com.ixrerex.sdk.ACTION_USER_CANCELED") && controller.listener != null) {
            LocalBroadcastManager.getInstance(controller.context).unregisterReceiver(controller.receiver);
            controller.scanController.stop();
            controller.listener.netswipeScannerDidCancel();
        } else if (action.equals("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED") && controller.listener != null) {
            LocalBroadcastManager.getInstance(controller.context).unregisterReceiver(controller.receiver);
            controller.scanController.stop();
            controller.listener.netswipeScannerDidFinishWithCardInfo((NetswipeCardInformation) intent.getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION"));
        }
    }
}
