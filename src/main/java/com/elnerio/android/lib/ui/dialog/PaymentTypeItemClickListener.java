/*
 * Handles a tap on a payment type row of SelectPaymentTypeDialog. The row's SalesPoint name
 * decides which session fund source is preset. The row id then either closes the dialog with that
 * id as its code or starts PayPalInitTask. The name checks are separate ifs, so each matching one
 * runs in turn. A failed load for Klarna or Dwolla stops the handler before the dialog closes or
 * PayPal setup starts.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.DwollaAccount;
import com.elnerio.android.lib.model.SalesPoint;
import com.elnerio.android.lib.support.ImageLoader2;
import com.elnerio.android.lib.support.ResourceHelper;

final class PaymentTypeItemClickListener implements AdapterView.OnItemClickListener
{
	final SelectPaymentTypeDialog dialog;
	
	PaymentTypeItemClickListener(SelectPaymentTypeDialog dialog) {
		this.dialog = dialog;
	}
	
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The item comes from the list's current adapter, so in authorize mode it follows the filtered
    // list.
    SalesPoint salesPoint = (SalesPoint)dialog.list.getAdapter().getItem(position);
    if (salesPoint.getName().equals(CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME")))
    {
      CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", CheckoutSession.getInstance().getMobileOperator());
    }
    if (salesPoint.getName().equals(ResourceHelper.getString(R.string.klarna_product_name))) {
      try
			{
        ImageLoader2.load("Klarna");
			}
			catch (Exception exception)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(dialog.getContext()).setMessage(exception.getMessage()).create();
				alertDialog.show();
				Log.e(dialog.getDialogName(), exception.getMessage());
        return;
      }
    }
    if (salesPoint.getName().equals("Dwolla"))
    {
      try
      {
        ImageLoader2.load(salesPoint.getName());
      }
      catch (Exception exception)
      {
        AlertDialog alertDialog = new AlertDialog.Builder(dialog.getContext()).setMessage(exception.getMessage()).create();
        alertDialog.show();
        Log.e(dialog.getDialogName(), exception.getMessage());
        return;
      }
      // It is stored only after the load succeeded, so a failure leaves SELECTED_FUND_SOURCE
      // unchanged.
      DwollaAccount dwollaAccount = new DwollaAccount();
      CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", dwollaAccount);
    }
    // Row id 0 starts the PayPal setup, any other id closes the dialog with that id
    if (id != 0L) {
      // The long id is narrowed to int to serve as the result code.
      dialog.dismissWithCode((int)id);
    } else {
      new PayPalInitTask(dialog, dialog.getContext()).execute(new Void[0]);
    }
  }
}
