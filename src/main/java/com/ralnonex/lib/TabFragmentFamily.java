/*
 * Family tab fragment that switches between a contact list container and an empty-case view.
 * onCreateView inflates the layout into the static mView, which refresh and toEmptyView then
 * change. Because mView is static, every instance shares the most recently inflated view. Calls
 * made before any view exists only log an error.
 */
package com.ralnonex.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnonex.lib.utils.Log;

public class TabFragmentFamily extends Fragment{

	
	private static final String TAG = TabFragmentFamily.class.getSimpleName();
	
	private static RelativeLayout mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// With no parent container there is nothing to attach to, so no view is made and mView
		// keeps its old value.
		if(parent == null) {
			Log.e(TAG, "parent is null");
			return null;
		}
		
		Log.i(TAG, "family fragment create being called.");
		mView = (RelativeLayout) inflater.inflate(R.layout.tab_view_family_layout, parent, false);
		return mView;
	}
	
	public View refresh(final int size) {
		Log.i(TAG, "refreshing");
		// Size 3 shows the container and hides the empty case; size 0 or any negative value falls
		// through to the empty view.
		if(size > 0 && mView != null) {
			Log.i(TAG, "refresh family tab has contact");
			mView.findViewById(R.id.tab_view_family_container).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.tab_view_family_container_empty_case).setVisibility(View.GONE);
		} else {
			toEmptyView();
		}
		return mView;
	}
	
	/**
	 * Shows the empty-case view and hides the container, or only logs when no view has been
	 * inflated yet.
	 */
	public void toEmptyView() {
		if(mView == null) {
			Log.e(TAG, "family tab view is null!");
		} else {
			Log.i(TAG, "refresh family tab no contact");
			mView.findViewById(R.id.tab_view_family_container_empty_case).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.tab_view_family_container).setVisibility(View.GONE);
		}
	}	
	
}
