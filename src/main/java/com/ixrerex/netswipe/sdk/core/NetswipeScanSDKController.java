package com.ixrerex.netswipe.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixrerex.netswipe.sdk.EnterCardDetailsActivity;
import com.ixrerex.netswipe.sdk.ScanCardActivity;
import android.support.v4.content.LocalBroadcastManager;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.OcrStatus;
import com.ixrerex.netswipe.sdk.enums.ScanState;
import com.ixrerex.netswipe.sdk.remote.RemoteCallback;
import com.ixrerex.netswipe.sdk.remote.RemoteManager;
import com.ixrerex.netswipe.sdk.widget.LocalizedStrings;
import com.ixrerex.netswipe.sdk.widget.ResourceIds;

import java.util.ArrayList;

/**
 * Controls the scan and card details views and the remote calls of the Netswipe SDK.
 *
 */
public class NetswipeScanSDKController implements RemoteCallback {

    private Context context;

    ScanState scanState;
    RemoteManager remoteManager;
    Location location;
    LocationManager locationManager;
    NetswipeCardInformation cardInfo;

    /**
     * Holds the latest error raised before scanning started. launchScanActivity hands it to the
     * scan view once and then clears it.
     */
    private Intent pendingErrorIntent;

    private int[] gradientColors = {0xffdedede, 0xffdedede};
    private int borderColor = 0xff707070;
    private int textColor = 0xff000000;
    private int overflowColor = 0xffdedede;
    private int glowingFlashColor = 0xffffffff;

    private ArrayList supportedCardTypes = new ArrayList();

    private Bitmap customIcon = null;
    private Bitmap keyInIcon = null;
    private Bitmap flashOnIcon = null;
    private Bitmap flashOffIcon = null;
    private Bitmap cameraChooserIcon = null;
    private Bitmap overflowIcon = null;

    private boolean keyInEnabled = true;
    boolean cardDetailsInputEnabled = true;

    private boolean vibrate = false;
    /**
     * -1 is the default for "no sound resource set". It is forwarded unchanged to the scan view.
     */
    private int playSound = -1;

    byte[] cardPreviewImage = null;

    private boolean locationFailed = false;

    /**
     * This single receiver instance is the one registered in startScanning and unregistered in stop.
     */
    private BroadcastReceiver receiver = new ScanEventReceiver(this);

    /**
     * The same listener instance is registered and removed, so removeUpdates must receive this
     * field and not a new listener.
     */
    LocationListener locationListener = new LocationUpdateListener(this);

    /**
     * Creates a new controller of the Netswipe SDK
     *
     * @param context   application context
     * @param apiToken  API Token for your Netswipe account
     * @param apiSecret API Secret for your Netswipe account
     */
    public NetswipeScanSDKController(Context context, String apiToken, String apiSecret) {
        // The login call starts at construction, so remote callbacks can arrive before
        // startScanning or launchScanActivity is called.
        this.context = context;
        this.scanState = ScanState.NOT_STARTED;
        remoteManager = new RemoteManager(context, apiToken, apiSecret, this);
        remoteManager.startLoginTask();
        // getSystemService may return null, so every use of locationManager checks for it first.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Opens the card details view with the current styling, remote state and scan state.
     * cardPreviewImage is null until a card has been detected.
     */
    void launchCardDetails(NetswipeCardInformation cardInfo) {
        Intent intent = new Intent(context, EnterCardDetailsActivity.class);
        intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInfo);
        intent.putExtra("com.ixrerex.sdk.DATA_REMOTE_STATE", remoteManager.getCurrentState());
        intent.putExtra("com.ixrerex.sdk.DATA_SCAN_STEP", scanState);

        intent.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR", textColor);
        intent.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS", gradientColors);
        intent.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR", borderColor);
        intent.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_COLOR", overflowColor);
        intent.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_ICON", customIcon);

        intent.putExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", keyInEnabled);
        intent.putExtra("com.ixrerex.sdk.EXTRA_CARD_DETAILS_INPUT_ENABLED", cardDetailsInputEnabled);

        intent.putExtra("com.ixrerex.sdk.EXTRA_CARD_PREVIEW_IMAGE_DATA", cardPreviewImage);

        intent.putExtra("com.ixrerex.sdk.EXTRA_SUPPORTED_CREDIT_CARD_TYPES", supportedCardTypes);
        context.startActivity(intent);
        // This runs only after the details activity has been started.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY"));
    }

    /**
     * The error intent is always broadcast. Before scanning has started it is also stored, so
     * the next scan view receives it at launch. A later error overwrites an earlier pending one.
     */
    private void showError(String error) {
        Intent intent = new Intent("com.ixrerex.sdk.ACTION_SHOW_ERROR_VIEW");
        intent.putExtra("com.ixrerex.sdk.EXTRA_ERROR_MESSAGE", error);
        if (scanState == ScanState.NOT_STARTED) {
            pendingErrorIntent = intent;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike launchCardDetails, the finish intent here carries cleanImages=true.
     */
    void broadcastCardDetailsFinished(NetswipeCardInformation cardInfo) {
        Intent intent = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
        intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Intent finishIntent = new Intent("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY");
        finishIntent.putExtra("cleanImages", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
    }

    /**
     * With an empty supported list, only UNKNOWN card types pass. A listed type or UNKNOWN goes to
     * the success view; any other type shows the unsupported-card error.
     */
    private void handleScannedCard(NetswipeCardInformation cardInfo) {
        this.cardInfo = cardInfo;
        if (supportedCardTypes.contains(this.cardInfo.getCardType()) || this.cardInfo.getCardType() == CreditCardType.UNKNOWN) {
            Intent intent = new Intent("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_START");
            intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", this.cardInfo);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            showError(LocalizedStrings.getString(context, "error_message_card_unsupported"));
        }
    }

    final void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Registers for the scan events and starts the location updates.
     */
    public void startScanning() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixrerex.sdk.ACTION_SCANNING_STARTED");
        filter.addAction("com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED");
        filter.addAction("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_FINISHED");
        filter.addAction("com.ixrerex.sdk.ACTION_ENTER_CARD_RESCAN");
        filter.addAction("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // After one SecurityException, location is never requested again for this controller.
        if (locationManager != null && !locationFailed) {
            try {
                // The network fix is taken only if no location is known yet. The GPS fix below
                // always replaces it when GPS is enabled. A minimum time and distance of 0, 0
                // requests every update.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }

            } catch (SecurityException e) {
                this.locationFailed = true;
            }
        }
    }

    /**
     * Sets the glowing flash color passed to the scan view
     *
     * @param glowingFlashColor color of the view
     */
    public void setGlowingFlashColor(int glowingFlashColor) {
        this.glowingFlashColor = glowingFlashColor;
    }

    /**
     * Called with the progress of the ocr scan. Shows an error for an unsupported card,
     * otherwise forwards the progress.
     *
     * @param retry                 progress count of the ocr scan
     * @param ocrStatus             current ocr status
     * @param netswipeCardInfo card information
     */
    @Override
    public void onProgress(int retry, OcrStatus ocrStatus, NetswipeCardInformation netswipeCardInfo) {
        // The first progress callback during SCANNING is treated as the scan result. Switching the
        // state first sends every later callback to the else branch.
        if (scanState == ScanState.SCANNING) {
            scanState = ScanState.ENTER_CARD_DETAILS_SCANNED;
            handleScannedCard(netswipeCardInfo);
        } else {
            // Here UNKNOWN is not exempt. An OK status with an UNKNOWN type shows the
            // unsupported-card error unless UNKNOWN is in the list.
            if (ocrStatus == OcrStatus.OK && netswipeCardInfo != null && !supportedCardTypes.contains(netswipeCardInfo.getCardType())) {
                showError(LocalizedStrings.getString(context, "error_message_card_unsupported"));
            } else {
                Intent intent = new Intent("com.ixrerex.sdk.ACTION_BACKOFFICE_UPDATE");
                intent.putExtra("com.ixrerex.sdk.DATA_BACKOFFICE_PROGRESS_COUNT", retry);
                intent.putExtra("com.ixrerex.sdk.DATA_BACKOFFICE_STATE", ocrStatus);
                intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", netswipeCardInfo);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Sets a custom icon for the scan and card details views
     *
     * @param icon the icon to display
     */
    public void setCustomIcon(Bitmap icon) {
        this.customIcon = icon;
    }

    /**
     * Sets a custom Typeface for the texts of the Netswipe SDK
     *
     * @param typeface a custom Typeface
     */
    public void setTypeface(Typeface typeface) {
        // This is a static field, so the typeface applies to every controller in the process.
        ResourceIds.customTypeface = typeface;
    }

    /**
     * Called with the card information extracted by the ocr scan.
     *
     * @param netswipeCardInfo extracted card information
     */
    @Override
    public void onCardResult(NetswipeCardInformation netswipeCardInfo) {
        handleScannedCard(netswipeCardInfo);
    }

    /**
     * Shows an unknown error with the given message.
     */
    @Override
    public void onError(String e) {
        // For example, e = "x" produces "<unknown error text> (Error: 5, x)".
        showError(LocalizedStrings.getString(context, "error_message_unknown") + " (Error: 5, " + e + ")");
    }

    /**
     * Restrict which CreditCardTypes are supported by the Netswipe SDK
     *
     * @param supportedCardTypes the credit card types, which are supported
     */
    public void setSupportedCardTypes(ArrayList supportedCardTypes) {
        // The list is kept by reference, so later changes to it apply. A null list makes the
        // contains calls throw NullPointerException.
        this.supportedCardTypes = supportedCardTypes;
    }

    /**
     * Sets if the scan view should give vibration feedback
     *
     * @param vibrate: true if the phone should give vibration feedback, false otherwise
     */
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Sets the colors used for the gradient
     *
     * @param gradientColors colors of the gradient
     */
    public void setGradientColors(int[] gradientColors) {
        // The array is kept by reference and sent with each launch.
        this.gradientColors = gradientColors;
    }

    /**
     * Stops all ongoing requests to the Netswipe server, stops the location manager and unregisters receiver
     */
    public void stop() {
        // This undoes startScanning: the receiver is unregistered, remote calls stop, and location
        // updates stop.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        remoteManager.stop();
        stopLocationUpdates();
    }

    /**
     * Sets a custom border color
     *
     * @param borderColor color for border
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Sets a custom icon for the key in button
     *
     * @param keyInIcon icon used for key in
     */
    public void setKeyInIcon(Bitmap keyInIcon) {
        this.keyInIcon = keyInIcon;
    }

    /**
     * Enables or disables the key in / enter details view
     *
     * @param enabled true if enabled, false otherwise
     */
    public void setKeyInEnabled(boolean enabled) {
        this.keyInEnabled = enabled;
    }

    /**
     * Starts the Netswipe card scanning view
     */
    public void launchScanActivity() {
        Intent scanCardActivity = new Intent(context, ScanCardActivity.class);
        // The pending error is attached once and cleared, so a relaunch after a rescan does not
        // show it again.
        if (pendingErrorIntent != null) {
            scanCardActivity.putExtra("com.ixrerex.sdk.DATA_PRE_VIEW_ERROR_INTENT", pendingErrorIntent);
            pendingErrorIntent = null;
        }
        // With NO_HISTORY, the scan activity is not kept in the back stack once the user leaves
        // it.
        scanCardActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR", textColor);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS", gradientColors);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GLOWING_FLASH_COLOR", glowingFlashColor);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR", borderColor);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_COLOR", overflowColor);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_ICON", customIcon);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_SUPPORTED_CREDIT_CARD_TYPES", supportedCardTypes);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_KEY_IN_ICON", keyInIcon);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_FLASH_ON_ICON", flashOnIcon);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_FLASH_OFF_ICON", flashOffIcon);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_CAMERA_CHOOSER_ICON", cameraChooserIcon);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_ICON", overflowIcon);
        // Vibration, sound and glowing flash color go only to the scan view, not to the details
        // view.
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_VIBRATE", vibrate);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_PLAY_SOUND", playSound);
        scanCardActivity.putExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", keyInEnabled);
        context.startActivity(scanCardActivity);
    }

    /**
     * Sets the text color
     *
     * @param textColor color of text
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Sets a custom icon for the button used for turning the flash on
     *
     * @param flashOnIcon icon used for turning the flash on
     */
    public void setFlashOnIcon(Bitmap flashOnIcon) {
        this.flashOnIcon = flashOnIcon;
    }

    /**
     * Enables or disables the card details input view
     *
     * @param enabled true if enabled, false otherwise
     */
    public void setCardDetailsInputEnabled(boolean enabled) {
        this.cardDetailsInputEnabled = enabled;
    }

    /**
     * Shows an authentication error.
     */
    @Override
    public void onStarted() {
        showError(LocalizedStrings.getString(context, "error_message_authentication") + " (Error: 3)");
    }

    /**
     * Sets a custom background color of the overflow menu
     *
     * @param overflowColor color used for overflow menu
     */
    public void setOverflowColor(int overflowColor) {
        this.overflowColor = overflowColor;
    }

    /**
     * Sets a custom icon for the button used for turning the flash off
     *
     * @param flashOffIcon icon used for turning the flash off
     */
    public void setFlashOffIcon(Bitmap flashOffIcon) {
        this.flashOffIcon = flashOffIcon;
    }

    /**
     * Shows an offline error.
     */
    @Override
    public void onFinished() {
        // Offline and connection errors share code 1.
        showError(LocalizedStrings.getString(context, "error_message_offline") + " (Error: 1)");
    }

    /**
     * Sets the sound resource passed to the scan view
     *
     * @param resource resource id of sound to play
     */
    public void setPlaySound(int resource) {
        this.playSound = resource;
    }

    /**
     * Sets a custom icon for the button used for switching between front and back facing camera
     *
     * @param cameraChooserIcon icon used for switching the facing camera
     */
    public void setCameraChooserIcon(Bitmap cameraChooserIcon) {
        this.cameraChooserIcon = cameraChooserIcon;
    }

    /**
     * Shows a connection error.
     */
    @Override
    public void onCancelled() {
        showError(LocalizedStrings.getString(context, "error_message_connect") + " (Error: 1)");
    }

    /**
     * Sets a custom icon for the overflow menu
     *
     * @param overflowIcon icon used for overflow menu
     */
    public void setOverflowIcon(Bitmap overflowIcon) {
        this.overflowIcon = overflowIcon;
    }

    /**
     * Shows a timeout error.
     */
    @Override
    public void onRetry() {
        showError(LocalizedStrings.getString(context, "error_message_timeout") + " (Error: 2)");
    }
}
