/*
 * Friends tab fragment that switches between a friends container and an empty-case view.
 * onCreateView inflates the layout into the static mView, which refresh and toEmptyView change.
 * Since mView is static and package-visible, all instances and classes in this package share the
 * most recently inflated view. refresh returns null until a view exists.
 */
package com.ralnonex.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnonex.lib.utils.Log;

public class TabFragmentFriends extends Fragment {

	private static final String TAG = TabFragmentFriends.class.getSimpleName();

	/**
	 * Holds the last inflated layout; null until onCreateView has run with a parent.
	 */
	static RelativeLayout mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		Log.i(TAG, "friends fragment is being created.");
		
		// No parent container means no view is made and mView keeps its previous value.
		if (parent == null) {
			Log.e(TAG, "parent is null");
			return null;
		}

		mView = (RelativeLayout) inflater.inflate(R.layout.tab_view_friends_layout, parent, false);
		return mView;
	}

	/**
	 * Refresh this tab, change view between empty and normal
	 * 
	 * @param size number of friends to show
	 */
	public View refresh(final int size) {
		Log.i(TAG, "refreshing");
		// Returning early here means toEmptyView is not reached without a view.
		if(mView == null) {
			Log.e(TAG, "mView is null");
			return null;
		}
		
		if (size > 0 && mView != null) {
			Log.i(TAG, "refresh friends tab has contact");
			mView.findViewById(R.id.tab_view_friends_container).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.tab_view_friends_container_empty_case).setVisibility(View.GONE);
		} else {
			Log.i(TAG, "refresh friends tab no contact");
			// Size 0 or below, for example an empty friends list, ends here.
			toEmptyView();
		}
		return mView;

	}

	public void toEmptyView() {
		Log.i(TAG, "friends to empty view");
		if (mView == null) {
			Log.e(TAG, "friends tab view is null!");
		} else {
			mView.findViewById(R.id.tab_view_friends_container_empty_case).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.tab_view_friends_container).setVisibility(View.GONE);
		}
	}
}
