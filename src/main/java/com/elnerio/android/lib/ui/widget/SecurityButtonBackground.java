package com.elnerio.android.lib.ui.widget;

/** The face of the enhance-security button. */
public class SecurityButtonBackground extends RoundedButtonBackground {

	public SecurityButtonBackground() {
		super(0xFFDDEBD8, 0xFF2E7D32);
	}
}
