/*
 * Runs the PayPal setup started from the payment type list and keeps that list locked while it
 * runs. onPreExecute disables the list, and error and cancel clear the tapped choice and enable it
 * again. Success hands the result to the base task and then closes the dialog with code 1.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.PayPalInitBaseTask;
import com.elnerio.android.lib.support.ResourceHelper;

final class PayPalInitTask extends PayPalInitBaseTask
{
	final SelectPaymentTypeDialog dialog;
	
	protected PayPalInitTask(SelectPaymentTypeDialog dialog, Context context) {
		super(context);
		this.dialog = dialog;
	}

  protected final void onError()
  {
    showInitError();
  }
  
  protected final void showInitError()
  {
    Log.e(SelectPaymentTypeDialog.TAG, e.getMessage());
    dialog.list.clearChoices();
    dialog.list.setEnabled(true);
		// The user sees a fixed message, and the underlying message goes only to the log.
		String message = ResourceHelper.getString(R.string.paypal_init_error);
		ActivityProvider.getInstance().showError(message);
  }
  
  protected final void onSuccess(Object account)
  {
    super.onSuccess(account);
    dialog.dismissWithCode(1);
  }
  
  protected final void onCancelled()
  {
    dialog.list.clearChoices();
    dialog.list.setEnabled(true);
    super.onCancelled();
  }
  
  protected final void onPreExecute()
  {
    dialog.list.setEnabled(false);
    super.onPreExecute();
  }
}
