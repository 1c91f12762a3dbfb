/*
 * Background task that authorizes a payment for the fund source held by its PayDialog, while
 * showing a connecting message. onPreExecute disables the pay button, and runInBackground picks
 * the request from the source's runtime type. onSuccess or onFailure then enables the button
 * again. On success the PaymentResult is stored in the session and the dialog is closed through
 * PayDialog.dismissAfterAuthorize.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.CreditCard2;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.ApiException;
import com.elnerio.android.lib.support.AsyncTaskBase;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.StringUtils;
import com.elnerio.android.lib.task.AuthorizePayment;
import com.elnerio.android.lib.task.CardPayment;
import com.elnerio.android.lib.task.TokenCardPayment;

final class AuthorizeTask extends AsyncTaskBase {

	final PayDialog owner;
	/**
	 * Only used to choose which card request is built; it is not passed to either request.
	 */
	private String token;
	protected AuthorizeTask (PayDialog arg, Context context, String token) {
		super(context, ResourceHelper.getString(R.string.connecting));
		this.owner = arg;
		this.token = token;
	}
	
	@Override
	protected final Object runInBackground(Object[] arg0) throws ApiException {
		// Authorize mode supports card fund sources and bank accounts only
		PaymentResult result = null;
		if (owner.fundSource instanceof CreditCard2)
		{
			// An empty token sends the card through TokenCardPayment and any other token through
			// CardPayment. Both take the dialog's currency.
			if (StringUtils.isEmpty(token))
				result = new TokenCardPayment(owner.getContext(), (CreditCard2)owner.fundSource, owner.currency).execute();
			else
				result = new CardPayment(owner.getContext(), (CreditCard2)owner.fundSource, owner.currency).execute();
		}
		else if (owner.fundSource instanceof BankAccount)
		{
			// A bank account is authorized by its id alone, with no currency.
			result = new AuthorizePayment(owner.getContext(), owner.fundSource.getId()).execute();
		}
		else
		{
			throw new ApiException("Can't use fund source " + owner.fundSource.getName() + " in IS_AUTHORIZE mode.");
		}
		return result;
	}
	
	@Override 
	protected final void onFailure()
	{
		// error comes from AsyncTaskBase. String.valueOf logs the text "null" when there is no
		// message, while showMessage receives the raw value.
		String message = error.getMessage();
		Log.d(PayDialog.TAG, String.valueOf(message));
		owner.payButton.setEnabled(true);
		ActivityProvider.getInstance().showMessage(message);
	}
	
	@Override
	protected final void onSuccess(Object result) {
		PaymentResult payResult = (PaymentResult)result;
		owner.payButton.setEnabled(true);
		// The result must be stored before dismissAfterAuthorize so that whatever runs after the
		// dialog closes can read it from the session.
		CheckoutSession.getInstance().setPaymentResult(payResult);
		PayDialog.dismissAfterAuthorize(owner);
	}
	
	@Override
	protected final void onPreExecute() {
		// Disabling the button before the base setup runs stops a second tap from starting another
		// authorization while this one is in flight.
		owner.payButton.setEnabled(false);
		super.onPreExecute();
	}
}
