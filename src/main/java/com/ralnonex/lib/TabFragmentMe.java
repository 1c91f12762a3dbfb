/*
 * Me tab fragment that shows statistics taken from its arguments. onCreate reads the "me_data" int
 * array, and onCreateView passes it with the inflated layout to
 * UIDataUpdater.updateMeStatisticsView.
 */
package com.ralnonex.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnonex.lib.utils.Log;

public class TabFragmentMe extends Fragment {
	
	private static final String TAG = TabFragmentMe.class.getSimpleName();
	
	// Statistics data shown in the me tab
	int[] data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before this runs; a missing key leaves data null.
		data = getArguments().getIntArray("me_data");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Without a parent container no view is inflated and the statistics are not shown.
		if (parent == null) {
			return null;
		}
		
		Log.i(TAG, "me fragment is being created.");
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tab_view_me_layout, parent, false);
		UIDataUpdater.updateMeStatisticsView(view, data);
		
		return view;
	}
	
	
}
