package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class RotatingImageView extends ImageView {

    /**
     * specialized ImageView rotating depending on its angle parameter
     */

    private int angle = 0;

    public RotatingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating the canvas before super.onDraw turns the whole image about the view centre;
        // integer halves drop half a pixel on odd sizes.
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    /**
     * sets angle and forces view update
     * @param angle the angle of the view in degrees
     */
    public void setAngle(int angle) {
        this.angle = angle;
        // The angle is only read in onDraw, so the view must be redrawn for it to show.
        invalidate();
    }

}
