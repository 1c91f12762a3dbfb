package com.elnerio.android.lib.support;

import android.content.Context;

import com.elnerio.android.lib.R;

/**
 * Starts adding a PayPal account. PayPal is an outside billing service that this checkout cannot
 * reach, so the start always ends in the error hook (which subclasses show).
 */
public abstract class PayPalInitBaseTask extends AsyncTaskBase {

	public PayPalInitBaseTask(Context context) {
		super(context);
	}

	@Override
	protected Object runInBackground(Object[] params) throws ApiException {
		throw new ApiException(ResourceHelper.getString(R.string.paypal_init_error));
	}
}
