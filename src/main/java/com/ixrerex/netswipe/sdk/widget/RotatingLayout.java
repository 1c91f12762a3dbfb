package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

/**
 * A layout whose children are drawn turned by its angle about its centre.
 */
public class RotatingLayout extends RelativeLayout {

    private int angle = 0;

    public RotatingLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * sets angle and forces view update
     * @param angle the angle of the layout in degrees
     */
    public void setAngle(int angle) {
        this.angle = angle;
        invalidate();
    }
}
