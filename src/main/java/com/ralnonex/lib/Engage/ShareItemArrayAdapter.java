package com.ralnonex.lib.Engage;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnonex.lib.R;

/**
 * Rows of the share dialog (share_view_item_layout): each way to share, with its logo, in the
 * order Facebook, Twitter, mail, messaging.
 */
public class ShareItemArrayAdapter extends ArrayAdapter<CharSequence> {
	private static final int[] LOGOS = { R.drawable.logo_facebook, R.drawable.logo_twitter, R.drawable.logo_email,
			R.drawable.logo_message };

	public ShareItemArrayAdapter(Activity activity, CharSequence[] items) {
		super(activity, R.layout.share_view_item_layout, R.id.label, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		if (icon != null && position < LOGOS.length)
			icon.setImageResource(LOGOS[position]);
		return row;
	}
}
