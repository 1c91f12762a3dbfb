/*
 * Provides a ScrollView whose scrolling can be switched off. While mScrollable is false, it
 * refuses to intercept touches and does not consume ACTION_DOWN, so no scroll gesture starts.
 */
package com.ralnonex.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class RalnonexScrollView extends ScrollView {

	private boolean mScrollable = true;

	public RalnonexScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RalnonexScrollView(Context context) {
		super(context);
	}

	public RalnonexScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIsScrollable(boolean scrollable) {
		mScrollable = scrollable;
		// Every toggle also jumps the content back to the top.
		scrollTo(0, 0);
	}

	public boolean getIsScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mScrollable)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on a down event means this view receives none of the rest of that
			// gesture.
			return (mScrollable) ? super.onTouchEvent(ev) : mScrollable;
		default:
			return super.onTouchEvent(ev);
		}
	}
}
