/*
 * Keeps the controller's location at the most accurate fix reported so far. startScanning
 * registers it for the network and GPS providers, and the card-detected step sends the stored fix
 * along with the OCR scan.
 */
package com.ixrerex.netswipe.sdk.core;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixrerex.netswipe.sdk.util.log.DebugLog;

class LocationUpdateListener implements LocationListener {

    final NetswipeScanSDKController controller;

    LocationUpdateListener(NetswipeScanSDKController controller) {
        this.controller = controller;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (controller.location == null) {
            DebugLog.logDebug("NetswipeScanSDKController", "new location: " + location.getProvider() + ", accuracy: " + location.getAccuracy());
        } else {
            DebugLog.logDebug("NetswipeScanSDKController", "new location: " + location.getProvider() + ", accuracy: " + location.getAccuracy() + ", best accuracy so far: " + controller.location.getAccuracy());
        }

        // A fix replaces the stored one only when its accuracy radius is no larger, so a tie
        // favors the newer fix. For example, with 120 stored, a fix of 40 is kept and, being at
        // most 50, ends updates for every provider; a fix of 200 is dropped.
        if (controller.location == null || location.getAccuracy() <= controller.location.getAccuracy()) {
            controller.location = location;
            if (location.getAccuracy() <= 50) {
                controller.locationManager.removeUpdates(controller.locationListener);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
