/*
 * Click handler for the close button of QiwiWebDialog. It stores the dialog's payment as the
 * session's payment result, then closes with code 5 when a PIN is required and code 4 otherwise.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.enums.TransactionStatus;

final class QiwiCloseListener implements android.view.View.OnClickListener {
	final QiwiWebDialog dialog;
	QiwiCloseListener(QiwiWebDialog arg)
		{
		  this.dialog = arg;
		}
		

		@Override
		public final void onClick(View v) {
			// pending stays true until QiwiWebViewClient sees the success redirect, so closing
			// before that always reports the payment as Pending. After that redirect the status it
			// set is kept.
			if (dialog.pending)
				dialog.payment.setStatus(TransactionStatus.Pending);
			CheckoutSession.getInstance().setPaymentResult(dialog.payment);
			if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED"))
	    		dialog.dismissWithCode(5);
	    	else
	    		dialog.dismissWithCode(4);
		}
	}
