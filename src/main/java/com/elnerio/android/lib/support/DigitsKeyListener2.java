package com.elnerio.android.lib.support;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets only the digits 0-9 into a field, with the number keyboard.
 */
public final class DigitsKeyListener2 extends NumberKeyListener {

	private static final char[] DIGITS = "0123456789".toCharArray();

	@Override
	protected char[] getAcceptedChars() {
		return DIGITS;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}
}
