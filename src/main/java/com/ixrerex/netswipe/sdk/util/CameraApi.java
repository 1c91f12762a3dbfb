package com.ixrerex.netswipe.sdk.util;

import android.hardware.Camera;

/**
 * Camera calls that need Gingerbread (API 9) or later.
 */
public class CameraApi {

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public static Camera openCamera(int id) {
        Camera camera = Camera.open(id);
        CameraUtils.cameraId = id;
        return camera;
    }

    /**
     * Opens the first back-facing camera, or the first camera when none faces back.
     */
    public static Camera openDefaultCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return openCamera(i);
        }
        return openCamera(0);
    }
}
