package com.elnerio.android.lib.ui.widget;

/** The face of the CVV help button. */
public class ButtonBackgroundDrawable extends RoundedButtonBackground {

	public ButtonBackgroundDrawable() {
		super(0xFF2D6CB5, 0xFF1B4475);
	}
}
