package com.elnerio.android.lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;

/** The checkout's main button: white bold text on a blue rounded face. */
public class StyledButton extends Button {

	public StyledButton(Context context) {
		super(context);
		setBackgroundDrawable(new RoundedButtonBackground(0xFF2D6CB5, 0xFF1B4475));
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}
}
