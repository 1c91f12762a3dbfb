package com.ralnonex.lib;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Vector;

/**
 * The dashboard's pages: the given fragments, in order.
 */
public class RalnonexPagerAdapter extends FragmentPagerAdapter {
	private final Vector<Fragment> fragments;

	public RalnonexPagerAdapter(FragmentManager fm, Vector<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
