package com.elnerio.android.lib.support;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.task.ApiTask;

import org.json.JSONObject;

/**
 * Starts adding a PayPal account: the payment server links the user's account (known by the email
 * given) and answers it, and the account, pending its first payment, becomes the selected source.
 * Subclasses show the error, and go on to pay on success.
 */
public abstract class PayPalInitBaseTask extends AsyncTaskBase {

	public PayPalInitBaseTask(Context context) {
		super(context);
	}

	@Override
	protected Object runInBackground(Object[] params) throws ApiException {
		ApiTask<BankAccount> request = new ApiTask<BankAccount>(context) {
			{
				add("email", CheckoutSession.getInstance().getUserInfo().getValues().get("email"));
			}

			@Override
			protected String getTaskName() {
				return "initPayPal";
			}

			@Override
			protected BankAccount parse(JSONObject response) {
				BankAccount account = new BankAccount();
				account.fromJson(response);
				account.setStatus(FundStatus.PENDING);
				return account;
			}
		};
		return request.execute();
	}

	@Override
	protected void onSuccess(Object account) {
		CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", account);
	}
}
