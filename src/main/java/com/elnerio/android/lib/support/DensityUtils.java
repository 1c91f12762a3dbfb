package com.elnerio.android.lib.support;

import android.content.Context;

/**
 * Converts dp to pixels for the screen of the context given to init (CheckoutActivity calls it).
 */
public final class DensityUtils {

	private static float density = 1f;

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * density);
	}
}
