package com.elnerio.android.lib.ui.dialog;

/** The screen that a payment made by FundSourceTask closes with a screen code. */
public interface FundSourceTaskCallback {

	void dismissWithCode(int code);
}
