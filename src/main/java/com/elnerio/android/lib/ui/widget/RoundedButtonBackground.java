package com.elnerio.android.lib.ui.widget;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.elnerio.android.lib.support.DensityUtils;

/**
 * A rounded button face: one colour when pressed, grey when disabled, another colour otherwise.
 */
public class RoundedButtonBackground extends StateListDrawable {

	public RoundedButtonBackground() {
		this(0xFF6E6E6E, 0xFF3C3C3C);
	}

	protected RoundedButtonBackground(int color, int pressedColor) {
		addState(new int[] { android.R.attr.state_pressed }, shape(pressedColor));
		addState(new int[] { -android.R.attr.state_enabled }, shape(0xFFBDBDBD));
		addState(new int[0], shape(color));
	}

	private static GradientDrawable shape(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(DensityUtils.dpToPx(5));
		return shape;
	}
}
