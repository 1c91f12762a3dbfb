/*
 * A button with an asset font and a selector background. Outside demo mode, when its text equals
 * the call-now string, it draws a countdown digit and a growing white arc to the right of centre
 * on each draw pass. Each onDraw both paints and advances the state: countDown drops by one and
 * the sweep grows by SWEEP_INC. The animation speed therefore depends on how often the view is
 * redrawn.
 */
package com.ralnonex.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexConfig;

public class RalnonexAlertButton extends Button {
	Paint text;
	Paint circle;
	Typeface museo700;
	/**
	 * Shown as countDown / 10 with integer division: 49 to 40 show 4, 39 to 30 show 3, and 9 to 0
	 * show 0.
	 */
	private int countDown = 49;
	/**
	 * 7.2 degrees per pass, so the 50 passes from 49 down to 0 sweep a full 360 degrees.
	 */
	private static final float SWEEP_INC = 72F/10;
	private float mStart;
	private float mSweep;

	public RalnonexAlertButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		museo700 = Typeface.createFromAsset(context.getAssets(),
				"font/Museo700-Regular.otf");
		this.setTypeface(museo700);

        setBackgroundResource(R.drawable.alert_button_bg_selector);

		text = new Paint();
		text.setTypeface(museo700);
		text.setColor(Color.WHITE);


		circle = new Paint();
		circle.setAntiAlias(true);
		circle.setStyle(Paint.Style.STROKE);
		circle.setStrokeWidth(3);
		circle.setColor(Color.WHITE);

		// In Canvas angles 270 is twelve o'clock, so the arc grows clockwise from the top.
		mStart = 270;
        mSweep = 0;
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!RalnonexConfig.DEMO_VERSION) {
			if (getText().equals(
					getResources().getText(R.string.precall_alert_call_now_btn))) {
	
				Rect rec = canvas.getClipBounds();
				// The radius is 24% of the clip height; a 100-pixel-high clip gives a radius of
				// 24.
				float radius = (float) (rec.height() * 0.48 * 0.5);
				
				int offset = getResources().getInteger(R.integer.outgoing_alert_time_offset);

				// The arc's bounding square starts offset pixels right of the centre, so the
				// circle's centre sits offset plus radius to the right.
				final RectF recf = new RectF(rec.exactCenterX()+offset, rec.exactCenterY() - radius, rec.exactCenterX()+offset + 2 * radius,
						rec.exactCenterY() + radius);

				text.setTextSize(super.getTextSize());
				// With radius 24, the digit is shifted about 7.4 pixels left of and below the
				// circle centre.
				float textOffset = (float) (radius * 0.31);

				canvas.drawArc(recf, mStart, mSweep, false, circle);
				canvas.drawText(Integer.toString(countDown / 10), recf.centerX()-textOffset,
						recf.centerY() + textOffset, text);
				countDown--;
				mSweep += SWEEP_INC;
	
			}
		}
	}

}
