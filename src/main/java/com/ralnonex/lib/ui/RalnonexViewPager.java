package com.ralnonex.lib.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralnonex.lib.RalnonexConfig;

public class RalnonexViewPager extends ViewPager {
	/**
	 * Paging needs both flags. globallyEnabled is read from RalnonexConfig once, at construction,
	 * and enabled is set per instance.
	 */
	public boolean globallyEnabled = false;
	public boolean enabled = true;

	public RalnonexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		globallyEnabled = RalnonexConfig.VIEW_PAGER_ENABLED;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (enabled && globallyEnabled) {
			return super.onTouchEvent(event);
		}

		// Returning false drops the gesture, so swipes never change the page.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (enabled && globallyEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}
}
