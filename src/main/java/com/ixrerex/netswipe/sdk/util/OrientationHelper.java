package com.ixrerex.netswipe.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.Surface;
import android.view.WindowManager;

import com.ixrerex.netswipe.sdk.enums.CaptureMode;
import com.ixrerex.netswipe.sdk.enums.Orientation;

/**
 * Follows the device orientation from sensor angles and turns the manifest orientation into lock
 * requests.
 */
public class OrientationHelper {
    private Orientation orientation;
    private CaptureMode lockMode;
    private boolean landscape;

    /**
     * current activity screen orientation (manifest)
     */
    private int screenOrientation;
    private Activity activity;

    /**
     * OrientationHelper tracks device orientation changes
     *
     * @param activity, current activity
     * @param lockMode, lockmode (native/pseudo/none)
     */
    public OrientationHelper(Activity activity, CaptureMode lockMode) {
        this.lockMode = lockMode;
        // Tablets are handled as landscape-natural, which shifts both the display mapping and the
        // sensor angles by one 90 degree step.
        this.landscape = DimensionUtils.isTablet(activity);
        this.activity = activity;

        // NONE and PSEUDO pin the activity to the natural orientation; NATIVE is left to
        // lockOrientation. The manifest handling below can overwrite this request.
        if (isLockMode(CaptureMode.NONE) || isLockMode(CaptureMode.PSEUDO))
            this.activity.setRequestedOrientation(landscape? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /**save current screen orientation*/
        orientation = getCurrentOrientation();

        try {
            // If the lookup fails the value counts as unspecified, which then becomes SENSOR.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            screenOrientation = info.screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        // Free or user modes become SENSOR, sensor portrait or landscape become the fixed variant;
        // screenOrientation keeps the rewritten value for isAutoOrientation.
        if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * get current orientation depending on the display rotation and the device type
     *
     * @return, orientation derived from the display rotation
     */
    @SuppressWarnings("deprecation")
    public Orientation getCurrentOrientation() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Orientation rVal = Orientation.PORTRAIT;
        // On tablets rotation 0 is landscape, so each case moves one step, e.g. ROTATION_90 is
        // inverted portrait on a tablet but landscape on a phone. Unknown values stay PORTRAIT.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rVal = landscape ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                break;
            case Surface.ROTATION_90:
                rVal = landscape ? Orientation.INVERTED_PORTRAIT : Orientation.LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                rVal = landscape ? Orientation.INVERTED_LANDSCAPE : Orientation.INVERTED_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                rVal = landscape ? Orientation.PORTRAIT : Orientation.INVERTED_LANDSCAPE;
                break;
        }

        return rVal;
    }

    /**
     * updates orientation for the given rotation angle
     *
     * @param screenRotation, current rotation angle in degrees
     */
    public void updateOrientation(int screenRotation) {
        /**custom compensation fur screenRotation in landscape view*/
        if (isLandscapeDevice()) {
            // Brings tablet angles into phone terms, e.g. 30 becomes -60, then 300.
            screenRotation -= 90;
            screenRotation = (screenRotation + 360) % 360;
        }

        /**dead zone around every orientation*/
        if ((screenRotation <= 345 && screenRotation >= 15) || orientation == Orientation.PORTRAIT) {
            // Only windows of 15 degrees either side of 90, 180 and 270 switch orientation, e.g.
            // 100 gives inverted landscape and 120 keeps the previous value; within 15 degrees of
            // 0 always gives PORTRAIT.
            if ((screenRotation > 75 && screenRotation < 105) && orientation != Orientation.INVERTED_LANDSCAPE)
                orientation = Orientation.INVERTED_LANDSCAPE;
            else if ((screenRotation > 165 && screenRotation < 195) && orientation != Orientation.INVERTED_PORTRAIT)
                orientation = Orientation.INVERTED_PORTRAIT;
            else if ((screenRotation > 255 && screenRotation < 285) && orientation != Orientation.LANDSCAPE)
                orientation = Orientation.LANDSCAPE;
        } else
            orientation = Orientation.PORTRAIT;
    }

    /**
     * checks if orientation is locked to the specified mode
     *
     * @return, lockmode == mode
     */
    public boolean isLockMode(CaptureMode mode) {
        return lockMode == mode;
    }

    /**
     * checks if orientation uses the specified orientation
     *
     * @return, orientation == _orientation
     */
    public boolean isOrientation(Orientation orientation) {
        return this.orientation == orientation;
    }

    /**
     * checks if device is a tablet, i.e. has pseudo UI in landscape mode
     *
     * @return, true if device is a tablet, false else
     */
    public boolean isLandscapeDevice() {
        return landscape;
    }

    /**
     * get the current (last saved) orientation
     *
     * @return, Orientation, portrait/inverted portrait/landscape/inverted landscape
     */
    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * determines if current orientation is portrait/inverted portrait
     *
     * @return, Orientation is PORTRAIT or INVERTED_PORTRAIT
     */
    public boolean isPortrait() {
        return orientation == Orientation.PORTRAIT || orientation == Orientation.INVERTED_PORTRAIT;
    }

    /**
     * determines if current orientation is landscape/inverted landscape
     *
     * @return, Orientation is LANDSCAPE or INVERTED_LANDSCAPE
     */
    public boolean isLandscape() {
        return orientation == Orientation.LANDSCAPE || orientation == Orientation.INVERTED_LANDSCAPE;
    }

    /**
     * determine if currently fetched orientation is portrait
     */
    public boolean isCurrentlyPortrait() {
        // Reads the display rotation live, unlike isPortrait which uses the last sensor value.
        Orientation currentOrientation = getCurrentOrientation();
        return currentOrientation == Orientation.PORTRAIT || currentOrientation == Orientation.INVERTED_PORTRAIT;
    }

    /**
     * determine if currently fetched orientation is landscape
     */
    public boolean isCurrentlyLandscape() {
        Orientation currentOrientation = getCurrentOrientation();
        return currentOrientation == Orientation.LANDSCAPE || currentOrientation == Orientation.INVERTED_LANDSCAPE;
    }

    /**
     * determines if current orientation is inverted
     *
     * @return, Orientation is INVERTED_LANDSCAPE or INVERTED_PORTRAIT
     */
    public boolean isInverted() {
        return orientation == Orientation.INVERTED_PORTRAIT || orientation == Orientation.INVERTED_LANDSCAPE;
    }

    /**
     * locks screen orientation to current orientation (force 90 degrees steps)
     */
    public void lockOrientation() {
        // Only NATIVE locks here; the other modes were pinned in the constructor.
        if (isLockMode(CaptureMode.NATIVE)) {
            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // Inverted portrait locks to plain portrait; only landscape gets a reverse variant.
            if (this.orientation == Orientation.PORTRAIT || this.orientation == Orientation.INVERTED_PORTRAIT) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (this.orientation == Orientation.LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (this.orientation == Orientation.INVERTED_LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }

            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * checks if current screen orientation is set to auto support
     */
    public boolean isAutoOrientation() {
        // The constructor rewrites FULL_SENSOR and both sensor variants, so only SENSOR can match
        // afterwards.
        int[] supportedList = new int[] { ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE };

        for(int supportedValue : supportedList)
            if(supportedValue == screenOrientation)
                return true;
        return false;
    }

}
