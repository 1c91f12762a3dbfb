package com.ixrerex.netswipe.sdk.util;

import android.hardware.Camera;

/**
 * Camera calls before Gingerbread, where a device has one camera.
 */
public class LegacyCameraUtils {

    public static Camera openCamera() {
        CameraUtils.cameraId = 0;
        return Camera.open();
    }
}
