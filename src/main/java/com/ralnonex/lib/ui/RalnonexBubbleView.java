/*
 * An ImageView for tooltip bubbles that draws a resource string as wrapped text over its image,
 * choosing the text and its box by the view's id. It keeps the largest clip width it has seen.
 * When a pass gets a clip narrower than 80% of that width, it skips drawing and calls invalidate
 * for another pass. setTextResource changes the text of the me-bubble variant and redraws.
 */
package com.ralnonex.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnonex.lib.R;
import com.ralnonex.lib.utils.Log;

public class RalnonexBubbleView extends ImageView {
	TextPaint paint;
	int textResId;
	/**
	 * The text box is sized as fractions of this widest clip width, not of the current clip.
	 */
	int widthBound = 0;
	int heightBound = 0;
	private static final String TAG = RalnonexBubbleView.class.getSimpleName();
	public RalnonexBubbleView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Museo_Slab_500.otf");

		paint = new TextPaint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(font);
		float dimen =  context.getResources().getDimension(R.dimen.ralnonex_text_tootip_size);
		Log.d(TAG, "dimention: " + dimen);
		paint.setTextSize(dimen);
	}
	
	public void setTextResource(int resId){
		textResId = resId;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		 
		widthBound = Math.max(widthBound, canvas.getClipBounds().width());
		heightBound = Math.max(heightBound, canvas.getClipBounds().height());
		int w = widthBound;
		
		// With a widest clip of 200, any clip narrower than 160 is not drawn at all.
		if (canvas.getClipBounds().width() < widthBound * 0.8) {
			invalidate();
		} else {
			super.onDraw(canvas);

			if (getId() == R.id.imageview_bubble_info) {
				canvas.save();
				// The box starts 17% across and 22% down and is 70% square; with w = 200 that is a
				// 140-pixel box at (34, 44).
				canvas.translate(w * 0.17f, w * 0.22f);
				canvas.clipRect(new Rect(0,0,(int)(w * 0.7),(int)(w * 0.7)));

				String s = getContext().getResources().getString(
						R.string.tooltip_info);
				// After clipRect the clip width is at most the box width, so lines wrap inside the
				// box.
				StaticLayout sl = new StaticLayout(s, paint, (int) (canvas.getClipBounds().width()), Layout.Alignment.ALIGN_NORMAL,
						1, 0, true);
				sl.draw(canvas);
				canvas.restore();
			} else if (getId() == R.id.imageview_me_bubble) {
				canvas.save();
				canvas.translate(w * 0.25f, w * 0.22f);
				// Here the box is 67% wide and 54% tall, starting 25% across.
				canvas.clipRect(new Rect(0,0,(int)(w * 0.67),(int)(w * 0.54)));
				
				String s;
				// 0 means no text was set, so the empty-avatar tooltip is used.
				if (textResId == 0) {
					s = getContext().getResources().getString(
							R.string.tooltip_avatar_empty);					
				} else {
					s = getContext().getResources().getString(textResId);

				}
				
				StaticLayout sl = new StaticLayout(s, paint, (int) (canvas.getClipBounds().width()), Layout.Alignment.ALIGN_NORMAL,
						1, 0, true);
				sl.draw(canvas);
				canvas.restore();

			}
		}
	}
}
