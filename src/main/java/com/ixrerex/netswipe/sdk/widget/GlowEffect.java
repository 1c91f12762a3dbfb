/*
 * Produces a coloured, blurred glow of a source bitmap and pulses it. The constructor puts a plain
 * copy of the source into the target view and builds two chained 350 ms fades. setGlowColor
 * renders the glow into glowView, start runs the fades, and stop halts them and clears the glow
 * image, so setGlowColor must run again before the next start.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class GlowEffect {
    /**
     * With margin 0 the offset is 0, so output bitmaps match the source size and the source is
     * drawn at the origin.
     */
    private int margin = 0;
    private int offset = margin / 2;
    private int blurRadius = 24;

    private Paint paint;
    private Bitmap source;
    private ImageView target;

    RotatingImageView glowView;

    AlphaAnimation fadeIn;
    AlphaAnimation fadeOut;

    int iterations = 0;
    /**
     * Static, so every instance shares this limit; with 10, start runs five fade-ins and five
     * fade-outs and ends faded out.
     */
    static int repeatCount = 10;

    public GlowEffect(Bitmap srcBitmap,
            ImageView imageView, RotatingImageView glowView, float density) {
        this.source = srcBitmap;
        this.target = imageView;
        this.glowView = glowView;

        paint = new Paint();
        // The radius is 24 scaled by density, for example 48.5 at density 2; SOLID keeps the shape
        // opaque and blurs only outside it.
        paint.setMaskFilter(new BlurMaskFilter(blurRadius * density + 0.5f, BlurMaskFilter.Blur.SOLID));
        {
            Bitmap outBitmap = Bitmap.createBitmap(source.getWidth() + margin,
                    source.getHeight() + margin, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);
            canvas.drawBitmap(source, offset, offset, null);
            this.target.setImageBitmap(outBitmap);
        }
        fadeIn = new AlphaAnimation(0, 1);
        fadeOut = new AlphaAnimation(1, 0);
        fadeIn.setDuration(350);
        fadeOut.setDuration(350);
        fadeIn.setAnimationListener(new FadeInListener(this));
        fadeOut.setAnimationListener(new FadeOutListener(this));
    }

    public void stop() {
        // Set before cancelling, because cancel may report the animation as ended and the
        // listeners would otherwise start the next fade.
        iterations = repeatCount;
        fadeIn.cancel();
        fadeOut.cancel();
        glowView.clearAnimation();
        glowView.setImageBitmap(null);
    }

    public void setGlowColor(int color) {
        paint.setColor(color);
        Bitmap outBitmap = Bitmap.createBitmap(
                source.getWidth() + margin, source.getHeight() + margin,
                Bitmap.Config.ARGB_8888);
        outBitmap.eraseColor(0x00000000);
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(source.extractAlpha(), offset, offset, paint);
        glowView.setImageBitmap(outBitmap);
        // The view stays hidden except while a running animation draws it.
        glowView.setVisibility(View.INVISIBLE);
    }

    public void start() {
        iterations = 0;
        glowView.startAnimation(fadeIn);
    }

}
