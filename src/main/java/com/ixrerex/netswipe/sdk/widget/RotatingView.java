package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A text drawn turned by its angle about its centre.
 */
public class RotatingView extends TextView {

    private int angle = 0;

    public RotatingView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    /**
     * sets angle and forces view update
     * @param angle the angle of the view in degrees
     */
    public void setAngle(int angle) {
        this.angle = angle;
        invalidate();
    }
}
