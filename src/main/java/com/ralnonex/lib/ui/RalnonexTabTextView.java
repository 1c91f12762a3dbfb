/*
 * Provides a tab label in the Museo Slab asset font. When requestCount is positive, it draws a
 * white outlined circle holding the count to the right of the text's center. Drawing widens
 * partial clips to a right edge shared by all instances, so the badge keeps its position when only
 * part of the view is redrawn.
 */
package com.ralnonex.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class RalnonexTabTextView extends TextView {

	private float mStart;
	private float mSweep;
	private int requestCount = 0;
	public static boolean IS_TIMER_BUTTON = false;
	/**
	 * Static, so all instances share the widest clip right edge seen so far, capped at the drawing view's width.
	 */
	private static int rightBound = 0;
	RectF baseDimention = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	Paint text;
	Paint circle;

	public RalnonexTabTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"font/Museo_Slab_500.otf");
		setTypeface(font);

		text = new Paint();
		text.setTypeface(font);
		text.setColor(Color.WHITE);

		circle = new Paint();
		circle.setAntiAlias(true);
		circle.setStyle(Paint.Style.STROKE);
		circle.setStrokeWidth(2);
		circle.setColor(Color.WHITE);

		// Starting at 270 degrees with a 360-degree sweep traces a full circle from the top.
		mStart = 270;
		mSweep = 360;
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Redraws at once. A zero or negative count hides the badge.
	 */
	public void setRequestCount(int count) {
		requestCount = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rec = canvas.getClipBounds();
		// For example, with rightBound 300, a width of 320 and a clip right edge of 100, the bound
		// stays 300. Since 100 < 240, the clip is widened to 300 before the badge is placed.
		rightBound = Math.max(Math.min(rightBound, getWidth()), rec.right);
		if (rec.right < 0.8 * rightBound) {
			rec.right = rightBound;
		}

		if (requestCount > 0) {
			// The radius is 23% of the height and the offset is 26% of the width. A 300 by 40 clip
			// centered at (150, 20) gives radius 9.2 and a box from x 228 to 246.4 and from y 10.8
			// to 29.2.
			float radius = (float) (rec.height() * 0.23);
			float offset = (float) (rec.width() * 0.26);
			RectF recf = new RectF(rec.exactCenterX() + offset,
					(rec.exactCenterY() - radius), rec.exactCenterX() + offset
							+ 2 * radius, (rec.exactCenterY() + radius));

			baseDimention.left = Math.max(recf.left, baseDimention.left);
			baseDimention.right = Math.max(recf.right, baseDimention.right);
			baseDimention.top = Math.max(recf.top, baseDimention.top);
			baseDimention.bottom = Math.max(recf.bottom, baseDimention.bottom);

			float left = recf.left;
			float baseLeft = baseDimention.left;

			text.setTextSize(super.getTextSize());
			// Moving the text half a radius left and down from the circle center places the digits
			// inside the circle.
			float textOffset = (float) (radius * 0.5);
			canvas.drawArc(recf, mStart, mSweep, false, circle);
			canvas.drawText(Integer.toString(requestCount), recf.centerX()
					- textOffset, recf.centerY() + textOffset, text);
		}
	}
}
