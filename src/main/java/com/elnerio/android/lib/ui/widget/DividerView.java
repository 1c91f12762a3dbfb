package com.elnerio.android.lib.ui.widget;

import android.content.Context;
import android.view.View;

/** A thin line between parts of a screen, dark or light. */
public class DividerView extends View {

	public DividerView(Context context, boolean dark) {
		super(context);
		setBackgroundColor(dark ? 0xFF221F1F : 0xFFCCCCCC);
	}
}
