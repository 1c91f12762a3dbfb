package com.ralnonex.lib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the Museo Slab 500 font.
 */
public class RalnonexEditTextMuseoSlab500 extends EditText {

	public RalnonexEditTextMuseoSlab500(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Museo_Slab_500.otf"));
	}
}
