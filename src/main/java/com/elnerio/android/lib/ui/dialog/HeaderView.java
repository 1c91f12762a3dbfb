package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;

/** The top of every checkout screen: the checkout icon and "secure payment". */
public class HeaderView extends LinearLayout {

	public HeaderView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = DensityUtils.dpToPx(10);
		setPadding(padding, padding, padding, padding);
		ImageView icon = new ImageView(context);
		icon.setImageBitmap(ResourceHelper.getBitmap(R.drawable.zooz_icon));
		addView(icon, new LayoutParams(DensityUtils.dpToPx(55), DensityUtils.dpToPx(30)));
		TextView title = new TextView(context);
		title.setText(ResourceHelper.getString(R.string.secure_payment));
		title.setTextColor(0xFF221F1F);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setPadding(padding, 0, 0, 0);
		addView(title);
	}
}
