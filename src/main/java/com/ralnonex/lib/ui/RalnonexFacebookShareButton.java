/*
 * Draws a button in the Museo 700 asset font over a selector background. When showFacebookIcon is
 * true, onDraw skips the normal Button rendering and paints the ic_facebook bitmap and then the
 * button text by hand in white. Both are placed relative to the clip center. The flag is read at
 * each draw, so callers set it and then invalidate to switch modes.
 */
package com.ralnonex.lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralnonex.lib.R;

public class RalnonexFacebookShareButton extends Button {

	Typeface museo700;
	public boolean showFacebookIcon = false;
	
	public RalnonexFacebookShareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		museo700 = Typeface.createFromAsset(context.getAssets(), "font/Museo700-Regular.otf");
		setTypeface(museo700);
		setBackgroundResource(R.drawable.alert_button_bg_selector);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if ( showFacebookIcon ) {
			
			Rect circle = canvas.getClipBounds();
			// Puts the icon's left edge 50 pixels left of the clip center, and the text starts
			// after the icon.
			int centerOffset = -50;
			
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.STROKE);
			Bitmap largeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_facebook);
			
			// Centers the icon vertically. For example, a clip center of 40 and an icon height of
			// 30 give top = 25.
			int top = (int)(circle.exactCenterY() - largeBitmap.getHeight() / 2.0);
			canvas.drawBitmap(largeBitmap, circle.centerX() + centerOffset, top, mPaint);
			
			
			Paint text = new Paint(); 
	        text.setTypeface(museo700);
	        text.setColor(Color.WHITE);
	        text.setTextSize(super.getTextSize());
	        text.setAntiAlias(true); 
	        
	        // The text starts 10 pixels past the icon's right edge. Its baseline sits 0.35 of the
	        // icon height below center, so a center of 40 and a height of 30 give a baseline of
	        // 50.
	        canvas.drawText(super.getText().toString(), circle.centerX()  + centerOffset
	        		+ largeBitmap.getWidth() + 10 , circle.centerY() + (int)(largeBitmap.getHeight() * 0.35), text);
	        
			
		}else {
			// With the flag off, the stock Button drawing uses the typeface and background set in
			// the constructor.
			super.onDraw(canvas);
		}
	}
}
