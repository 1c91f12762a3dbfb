/*
 * Wraps camera access: counting cameras, opening one, choosing a preview size, checking flash and
 * pacing frames. Counting and opening branch on LibLoader.requiredAPI(GINGERBREAD), going to
 * CameraApi on newer platforms and to LegacyCameraUtils or PackageManager features otherwise. The
 * static fields cameraId, flashEnabled and displayRotation hold state shared through the class.
 */
package com.ixrerex.netswipe.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;

import com.ixrerex.netswipe.sdk.ocr.LibLoader;

import java.util.List;

public class CameraUtils {

    /**
     * Stays -1 until something assigns it, and getCameraId returns it unchanged.
     */
    static int cameraId = -1;
    public static boolean flashEnabled = false;
    
    public static int displayRotation = 0;

    public static int getCameraId() {
        return cameraId;
    }

    /**
     * The fallback branch returns only 1 or 0, so callers get presence there rather than an exact
     * count.
     */
    public static int hasCamera(Context context) {
        if (LibLoader.requiredAPI(Build.VERSION_CODES.GINGERBREAD))
            return CameraApi.getNumberOfCameras();
        else {
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ? 1 : 0;
        }
    }

    public static Size getOptimalPreviewSize(Camera camera, Size outputSize, boolean maximum) {
        Size optimalSize = null;
        Camera.Parameters cameraParameters = camera.getParameters();
        int w, h;
        // Puts the longer side in w, so 720x1280 and 1280x720 both match as w=1280, h=720.
        if (outputSize.width > outputSize.height) {
            w = outputSize.width;
            h = outputSize.height;
        } else {
            w = outputSize.height;
            h = outputSize.width;
        }
        List<Size> sizes = cameraParameters.getSupportedPreviewSizes();
        for (int i = 0; i < sizes.size(); i++) {
            // Only sizes whose float ratio equals 4:3 are kept here, such as 1280x960, which gives
            // 1.3333334F.
            if (maximum && (float) sizes.get(i).width / sizes.get(i).height == 1.3333334F) {
                // A later size replaces the pick only if it is no smaller in both dimensions; null
                // is returned when nothing matches.
                if (optimalSize != null && sizes.get(i).width >= optimalSize.width && sizes.get(i).height >= optimalSize.height || optimalSize == null)
                    optimalSize = sizes.get(i);
            } else if (!maximum && sizes.get(i).width - 200 <= w && sizes.get(i).width + 200 >= w && sizes.get(i).height - 200 <= h && sizes.get(i).height + 200 >= h) {
                if (optimalSize != null && sizes.get(i).width >= optimalSize.width && sizes.get(i).height >= optimalSize.height || optimalSize == null)
                    optimalSize = sizes.get(i);
            }
        }
        return optimalSize;
    }


    public static Camera openCamera(int idCam) {
        if (LibLoader.requiredAPI(Build.VERSION_CODES.GINGERBREAD))
            return CameraApi.openCamera(idCam);
        else
            return LegacyCameraUtils.openCamera();
    }

    /**
     * True when fewer than 1000/aFps ms have passed, e.g. 66 ms at 15 fps; a lastFrame of 0 gives
     * false, and an aFps of 0 throws ArithmeticException.
     */
    public static boolean isWithinFrameInterval(int aFps, long lastFrame) {
        boolean tooFast = false;

        if (lastFrame != 0) {
            long diff = System.currentTimeMillis() - lastFrame;
            long fpsMs = 1000 / aFps;
            if (diff < fpsMs)
                tooFast = true;
        }

        return tooFast;
    }

    /**
     * Needs torch or on mode; a null camera or null mode list gives false.
     */
    public static boolean supportsFlash(Camera camera) {
        if (camera != null) {
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            if (flashModes != null) {
                return (flashModes.contains("torch") || flashModes.contains("on"));
            }
        }
        return false;
    }

    public static Camera openDefaultCamera() {
        if (LibLoader.requiredAPI(Build.VERSION_CODES.GINGERBREAD))
            return CameraApi.openDefaultCamera();
        else
            return LegacyCameraUtils.openCamera();
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

}
