package com.ixrerex.netswipe.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.util.CameraUtils;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the Netswipe SDK: create a scanner, set it up and open it. The result comes back
 * through the {@link INetswipeScannerCallback}.
 */
public class NetswipeScanSDK {

    INetswipeScannerCallback listener;
    Context context;
    CardResultReceiver receiver = new CardResultReceiver(this);
    NetswipeScanSDKController scanController;

    private NetswipeScanSDK(Activity activity, String apiToken, String apiSecret, INetswipeScannerCallback listener) {
        this.context = activity;
        this.listener = listener;
        this.scanController = new NetswipeScanSDKController(activity, apiToken, apiSecret);
    }

    /**
     * Creates a scanner; the login to the Netswipe server starts at once.
     *
     * @param activity       the activity that opens the scanner
     * @param apiToken       API Token for your Netswipe account
     * @param apiSecret      API Secret for your Netswipe account
     * @param listener       receives the result
     * @param supportedTypes the card types that are accepted
     */
    public static NetswipeScanSDK createNetswipeScanner(Activity activity, String apiToken, String apiSecret,
                                                        INetswipeScannerCallback listener, List<CreditCardType> supportedTypes) {
        NetswipeScanSDK sdk = new NetswipeScanSDK(activity, apiToken, apiSecret, listener);
        sdk.scanController.setSupportedCardTypes(new ArrayList<CreditCardType>(supportedTypes));
        return sdk;
    }

    /**
     * Opens the scan view. Without a camera the listener is told that the platform is not
     * supported. A missing activity declaration is thrown to the caller.
     */
    public void openNetswipeScanner() {
        if (CameraUtils.hasCamera(context) == 0) {
            if (listener != null)
                listener.platformNotSupported();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixrerex.sdk.ACTION_USER_CANCELED");
        filter.addAction("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        scanController.startScanning();
        scanController.launchScanActivity();
    }

    public void setActionBarTextColor(int color) {
        scanController.setTextColor(color);
    }

    public void setActionBarIcon(Bitmap icon) {
        scanController.setCustomIcon(icon);
    }

    public void setVibrateEffect(boolean vibrate) {
        scanController.setVibrate(vibrate);
    }

    public void setTypeface(Typeface typeface) {
        scanController.setTypeface(typeface);
    }

    /**
     * Enables or disables keying in the card instead of scanning it.
     */
    public void allowManualCardInformationInput(boolean allow) {
        scanController.setKeyInEnabled(allow);
    }

    /**
     * Enables or disables the card details view after a scan.
     */
    public void allowManualCardDetailInput(boolean allow) {
        scanController.setCardDetailsInputEnabled(allow);
    }

    public void setDebugLog(boolean enabled) {
        DebugLog.debugEnabled = enabled;
    }
}
