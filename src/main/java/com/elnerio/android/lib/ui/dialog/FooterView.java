package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.support.DensityUtils;

import java.util.Locale;

/** The bottom of every checkout screen: the amount to pay. */
public class FooterView extends TextView {

	public FooterView(Context context) {
		super(context);
		CheckoutSession session = CheckoutSession.getInstance();
		if (!session.getBoolean("IS_AUTHORIZE")) {
			setText(String.format(Locale.US, "%s %.2f", session.getString("CURRENCY_CODE"), session.getDouble("PAY_AMOUNT")));
		}
		setGravity(Gravity.CENTER);
		setTextColor(0xFF221F1F);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setPadding(0, DensityUtils.dpToPx(5), 0, DensityUtils.dpToPx(5));
	}
}
