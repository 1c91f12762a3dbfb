/*
 * An ImageView that shows a default avatar until a contact photo is supplied. It then draws that
 * photo scaled to a fixed density-dependent square, clipped to a circle, with a white ring on top.
 * setContactId loads the photo through loadContactPhoto; setContactBitmap takes a bitmap directly.
 * Both store it in thumbnailBmp and invalidate. onDraw uses plain ImageView drawing when there is
 * no photo or the clip does not start at the top.
 */
package com.ralnonex.lib.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.ralnonex.lib.R;

import java.io.InputStream;

public class RalnonexAvatar extends ImageView {
	private Path mPath;
	private Paint mPaint;
	private DisplayMetrics metrics; 
	private static final int ICS_SDK_LEVEL = 14;
	/**
	 * The lowest clip bottom seen so far; it never decreases.
	 */
	private int bottomBound = 0;
	private Bitmap thumbnailBmp = null;

	public enum Mood {
			HAPPY, NEUTRAL, SAD
	};
	
	public RalnonexAvatar(Context context, AttributeSet attrs) {
		super(context,attrs);
		setFocusable(false);
		setScaleType(ScaleType.CENTER_INSIDE);
		setImageResource(R.drawable.ic_avatar1);
		// software layer from ICE_CREAM_SANDWICH on
		if (Build.VERSION.SDK_INT >= ICS_SDK_LEVEL) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPath = new Path();
		metrics = context.getResources().getDisplayMetrics();
	}
	
	public void setContactId(long contactId) {
		// A zero id keeps any earlier photo and only redraws.
		if (contactId != 0){
			thumbnailBmp = loadContactPhoto(getContext().getContentResolver(), contactId);
		}
		invalidate();
	}
	
	public void setContactBitmap(Bitmap contactBitmap) {
		thumbnailBmp = contactBitmap;
		invalidate();
	}
	
	private void drawPicture(Canvas c,Bitmap thumbnailBmp) {
		mPaint.setStrokeWidth(0);
		c.drawBitmap(thumbnailBmp, 0, 0, mPaint);
	}
	
    /**
     * LENGTH and CENTER are scaled from dp to pixels in onDraw; CIRCLE_WIDTH is used unscaled as
     * pixels.
     */
    private static int LENGTH = 54;
    private static int CIRCLE_WIDTH = 5;
    private static int CENTER = 27;
    
	/**
	 * Returns null when the contact has no photo, or when opening or decoding fails. Every
	 * exception is swallowed, and the inner finally closes the stream even if decoding throws.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Bitmap bitmap = null;
	    try {			      
	         InputStream input = ContactsContract.Contacts
	        .openContactPhotoInputStream(cr, uri);
	         if (input != null) {
	           try {
	             bitmap = BitmapFactory.decodeStream(input);
	           } finally {
	             input.close();
	           }
	         }
	         
	  } catch (Exception e) {
	    }
	    return bitmap;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		
		final Rect rect = canvas.getClipBounds();
		
		if (thumbnailBmp == null) {
			super.onDraw(canvas);
		} else if (rect.top > 0) {
			super.onDraw(canvas);
		} else {			
			rect.left = 0;
			rect.top = 0;
			
			// Converts dp to pixels: at densityDpi 320, 54 becomes 108 pixels.
			final int length = (int)(LENGTH * (metrics.densityDpi / 160.0f));
			Bitmap bm = Bitmap.createScaledBitmap(thumbnailBmp, length, length, true);
			bottomBound = Math.max(rect.bottom, bottomBound);						
			
			rect.bottom = bottomBound;
			rect.right = bottomBound;
			
			canvas.save();				
			// The REPLACE clip below overrides this clip to the emptied path, so the circle
			// becomes the only clip.
			mPath.reset();
			canvas.clipPath(mPath);
			float f = CENTER * (metrics.densityDpi / 160.0f);						
			// The circle is centred at (f, f) with radius f minus 0.9 ring widths; at 320 dpi f is
			// 54, so the radius is 49.5.
			mPath.addCircle(f,f, (float)(f - CIRCLE_WIDTH * 0.9), Path.Direction.CCW);
			canvas.clipPath(mPath, Region.Op.REPLACE);
			drawPicture(canvas, bm);
			canvas.restore();
			// The ring's 5-pixel stroke on radius f - 5 spans from f - 7.5 to f - 2.5, covering
			// the photo's edge at f - 4.5.
			float width = f - CIRCLE_WIDTH;
			
			RectF oval = new RectF(f -width, f - width, f +width, f +width);
			
			mPaint.setColor(Color.WHITE);
			mPaint.setStrokeWidth(CIRCLE_WIDTH);
			mPaint.setShadowLayer(1, 1, 1, Color.LTGRAY);
			
			canvas.drawArc(oval, 0, 360, false, mPaint);
		}
	}

}
