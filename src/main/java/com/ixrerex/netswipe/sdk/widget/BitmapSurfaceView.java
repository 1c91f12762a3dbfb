/*
 * Paints a caller-supplied bitmap through a caller-supplied matrix on each draw, and falls back to
 * the default SurfaceView drawing while no bitmap is set.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.SurfaceView;

public class BitmapSurfaceView extends SurfaceView {

	Bitmap bitmap;
	Matrix matrix;

	public BitmapSurfaceView(Context context) {
		super(context);
		// SurfaceView does not call onDraw by default, and clearing this flag is what lets the
		// bitmap appear.
		setWillNotDraw(false);
	}

	public void setBitmap(Bitmap bitmap, Matrix matrix) {
		this.bitmap = bitmap;
		this.matrix = matrix;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(bitmap != null)
			canvas.drawBitmap(bitmap, matrix, null);
		else
			super.onDraw(canvas);
	}
}
