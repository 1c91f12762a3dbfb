/*
 * An ImageView that draws a three-segment ring in orange, blue and grey around an icon chosen by
 * the view's id. updateStatistics turns two sweep angles and a start offset into the three
 * segments, trims each by a gap, and stores them in mStarts and mSweeps for onDraw. onDraw derives
 * the stroke and radius from the clip width and skips passes whose radius falls below 85% of the
 * largest drawn since the last size change. It records that largest radius both per view and in
 * the shared CIRCLE_RADIUS.
 */
package com.ralnonex.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralnonex.lib.R;
import com.ralnonex.lib.utils.Log;

public class RalnonexCircleView extends ImageView{
	/**
	 * Degrees cut from the end of a segment's sweep so that neighbouring segments do not touch.
	 */
	private static final int CIRCLE_GAP = 5;
	/**
	 * Stroke width as a fraction of the clip width.
	 */
	private static final float STROKE_WEIGH = 0.11f;
	/**
	 * The margin on each side, as a fraction of the clip width; together with the stroke it fixes
	 * the radius in onDraw.
	 */
	private static final float HORIZONTAL_MARGIN = 0.21f;
	/**
	 * Shared by all instances: the largest radius drawn so far.
	 */
	public static int CIRCLE_RADIUS = 0;
	/**
	 * The constructor's updateStatistics(60, 120, 60) call replaces these defaults.
	 */
	private float orangeStart = 60;
	private float orangeSweep = 60;
	private float blueStart = 121;
	private float blueSweep = 90;
	private float greyStart = 212;
	private float greySweep = 207;
	/**
	 * Index 0 is grey, 1 blue and 2 orange; mStarts and mSweeps use the same order.
	 */
	private Paint[] mPaints = new Paint[3];
	private boolean[] mUseCenters = new boolean[3];
	private RectF[] mOvals = new RectF[3];
	private float[] mStarts = new float[3];
	private float[] mSweeps = new float[3];
	private Rect rec;
	/**
	 * Widest clip seen by this view since its last size change.
	 */
	private int rightBound = 0;
	/**
	 * Largest radius drawn by this view since its last size change, used to reject smaller
	 * partial redraws.
	 */
	private int mMaxRadius = 0;
	private static String TAG = RalnonexCircleView.class.getSimpleName();
	public RalnonexCircleView(Context context,AttributeSet attrs) {
		super(context,attrs);
		mPaints[0] = new Paint();
		mPaints[0].setAntiAlias(true);
		mPaints[0].setStyle(Paint.Style.STROKE);
		// onDraw replaces this width on every pass with one derived from the clip.
		mPaints[0].setStrokeWidth(12);
		mPaints[0].setColor(getResources().getColor(R.color.grey));
		mUseCenters[0] = false;

		// Copies the grey paint's stroke settings; the MULTIPLY transfer mode set later applies
		// only to mPaints[0].
		mPaints[1] = new Paint(mPaints[0]);
		mPaints[1].setColor(getResources().getColor(R.color.blue));
		mUseCenters[1] = false;

		mPaints[2] = new Paint(mPaints[0]);
		mPaints[2].setColor(getResources().getColor(R.color.orange));
		mUseCenters[2] = false;

		// From Ice Cream Sandwich on the view uses a software layer, with a zero-alpha paint below
		// Jelly Bean; older versions give the grey paint a MULTIPLY transfer mode instead.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        final Paint clearPaint = new Paint();
	        clearPaint.setAlpha(0);

	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        } else {
	        	setLayerType(View.LAYER_TYPE_SOFTWARE,clearPaint);
	        }

		} else {
	        mPaints[0].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		}

		updateStatistics(60, 120, 60);
		invalidate();
	}

	public int updateStatistics(int high, int low, int offset) {
		orangeSweep = high;
		blueSweep = low;

		// Grey takes the rest of the circle: high 60 and low 120 leave 180.
		greySweep = 360 - orangeSweep - blueSweep;

		orangeStart = offset;
		blueStart = orangeStart + orangeSweep;
		// With offset 60 the starts are orange 60, blue 120 and grey 240.
		greyStart = blueStart + blueSweep;

		Log.d(TAG, "greyStart:" + greyStart + ", greySweep:" + greySweep
				+ ", blueStart:" + blueStart + ", blueSweep:" + blueSweep
				+ ", orangeStart:" + orangeStart + ", orangeSweep:"
				+ orangeSweep);

		// A segment under a full circle loses CIRCLE_GAP degrees when any other segment still has
		// sweep; 60/120/180 become 55, 115 and 175, while the starts stay the same.
		if (orangeSweep > 0 && orangeSweep < 360) {
			if (blueSweep + greySweep > 0) {
				orangeSweep -= CIRCLE_GAP;
			}
		}

		if (blueSweep > 0 && blueSweep < 360) {
			if (orangeSweep + greySweep > 0) {
				blueSweep -= CIRCLE_GAP;
			}

		}

		if (greySweep > 0 && greySweep < 360) {
			if (blueSweep + orangeSweep > 0) {
				greySweep -= CIRCLE_GAP;
			}
		}

		mStarts[0] = greyStart;
		mStarts[1] = blueStart;
		mStarts[2] = orangeStart;
		mSweeps[0] = greySweep;
		mSweeps[1] = blueSweep;
		mSweeps[2] = orangeSweep;

		invalidate();
		// Returns the grey start computed before the gaps: 240 in the example above.
		return Math.round(greyStart);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clears both maxima so that a smaller new size is not rejected by the 80% and 85% checks
		// in onDraw.
		rightBound = 0;
		mMaxRadius = 0;
	}

	private void drawArcs(Canvas canvas, RectF oval, boolean useCenter,
			Paint paint, float start,float sweep) {
		canvas.drawArc(oval, start, sweep, useCenter, paint);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final Bitmap icon;
		// Views with any other id draw only the ImageView content.
		if (super.getId() == R.id.stats_headset) {
			icon = BitmapFactory
					.decodeResource(getResources(), R.drawable.ic_headset);
		} else if (super.getId() == R.id.stats_phone) {
			icon =  BitmapFactory
					.decodeResource(getResources(), R.drawable.ic_phone);
		} else if (super.getId() == R.id.stats_speaker) {
			icon =  BitmapFactory
					.decodeResource(getResources(), R.drawable.ic_speaker);
		} else {
			Log.e(TAG, "unknown icon: " + super.getId());
			return;
		}

		rec = canvas.getClipBounds();
		rightBound = Math.max(rec.right, rightBound);

		// A clip narrower than 80% of the widest seen has its right edge moved back to that width;
		// with a widest of 300, a right edge of 200 becomes 300.
		if (rec.right < rightBound*0.8) {
			rec.right = rightBound;
		}

		Log.d(TAG, "measured bounds:" + rec.left + ", " + rec.top + ", "
				+ rec.right + ", " + rec.bottom);

		// The stroke is 11% of the width: 300 gives 33.
		final int strokeWidth = (int) (rec.width() * STROKE_WEIGH);

		// A clip that does not start at x = 0 requests another pass but is still drawn.
		if(rec.left > 0){
			invalidate();
		}

		final float left = rec.exactCenterX() - (float)((float)icon.getWidth() / 2.0);
		final float top = rec.exactCenterY() - (float)((float)icon.getHeight() / 2.0);

		mPaints[0].setStrokeWidth(strokeWidth);
		mPaints[1].setStrokeWidth(strokeWidth);
		mPaints[2].setStrokeWidth(strokeWidth);

		// The radius is width × (1 − 0.53) / 2 = 0.235 × width; 300 gives 70.5.
		final float radius = (float) (rec.width() * ( 1 - (HORIZONTAL_MARGIN * 2 +  STROKE_WEIGH))*0.5);
		
		Log.d(TAG, "cube width:" + (rec.right - rec.left)
				+ "|" + rec.width() + ", icon width: " + icon.getWidth()
				+ ", stoke width:" + strokeWidth
				+ ", radius: " + radius);

		// After a radius of 70 has been drawn, any pass below 59.5 is skipped before the icon is
		// drawn.
		if (radius < mMaxRadius*0.85) {
			Log.d(TAG, "invalid size, skip ");
			return;
		}
		
		canvas.drawBitmap(icon, left, top, null);

		// onSizeChanged never resets this value, unlike mMaxRadius.
		CIRCLE_RADIUS = Math.max(CIRCLE_RADIUS, (int)radius);
		mMaxRadius = Math.max(mMaxRadius, (int)radius);

		// All three ovals are the same circle; the segments differ only in paint, start and sweep.
		for (int i = 0; i < mOvals.length; i++) {

			mOvals[i] = new RectF(rec.exactCenterX() - radius,
					rec.exactCenterY() - radius, rec.exactCenterX() + radius,
					rec.exactCenterY() + radius);

			drawArcs(canvas, mOvals[i], mUseCenters[i], mPaints[i], mStarts[i],
					mSweeps[i]);
		}

	}

}
