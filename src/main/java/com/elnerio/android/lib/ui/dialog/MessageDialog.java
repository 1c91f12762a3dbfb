package com.elnerio.android.lib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.ui.widget.StyledButton;

/**
 * A message with a title, an optional view under it and a close button; an error (info false)
 * shows the error icon before its title.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {

	public MessageDialog(Context context, String title, String message, boolean info, View extra) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = DensityUtils.dpToPx(10);
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(0xFFEEEEEE);
		container.setPadding(padding, padding, padding, padding);

		LinearLayout titleRow = new LinearLayout(context);
		if (!info) {
			ImageView icon = new ImageView(context);
			icon.setImageBitmap(ResourceHelper.getBitmap(R.drawable.error_gray));
			titleRow.addView(icon, DensityUtils.dpToPx(30), DensityUtils.dpToPx(30));
		}
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(0xFF221F1F);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setPadding(padding, 0, padding, 0);
		titleRow.addView(titleView);
		container.addView(titleRow);

		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextColor(0xFF221F1F);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageView.setPadding(0, padding, 0, padding);
		container.addView(messageView);
		if (extra != null) {
			container.addView(extra);
		}

		StyledButton close = new StyledButton(context);
		close.setText(ResourceHelper.getString(R.string.close));
		close.setOnClickListener(this);
		container.addView(close);
		setContentView(container);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
