/*
 * Provides a TextView that applies the Museo 700 asset font in both of its constructors, whether
 * created in code or inflated from XML. setTypeface only forwards to TextView.
 */
package com.ralnonex.lib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RalnonexTextViewMuseo700 extends TextView {

	public RalnonexTextViewMuseo700(Context context) {
		super(context);
		
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Museo700-Regular.otf");
		setTypeface(font);
	}
	
	public RalnonexTextViewMuseo700(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Museo700-Regular.otf");
		setTypeface(font);
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}
	
	
}
