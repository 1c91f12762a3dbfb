package com.ixrerex.netswipe.sdk.enums;

/**
 * Device orientation with the angle that turns the views upright in it.
 */
public enum Orientation {
    PORTRAIT(0),
    LANDSCAPE(90),
    INVERTED_PORTRAIT(180),
    INVERTED_LANDSCAPE(270);

    private final int angle;

    Orientation(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }
}
