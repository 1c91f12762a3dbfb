/*
 * WebView client for QiwiWebDialog that manages the shared progress dialog around page loads and
 * turns the payment page's redirect URLs into a result. A success redirect sets the payment and
 * card status, stores the payment in the session and closes the dialog. A failure redirect only
 * shows a message. A load error dismisses the progress dialog, shows a toast and hands off to the
 * dialog's back handling.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.model.enums.TransactionStatus;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.ResourceHelper;

final class QiwiWebViewClient extends WebViewClient {

	final QiwiWebDialog dialog;
	final Activity activity;
	QiwiWebViewClient(QiwiWebDialog arg, Activity activity)
	{
		this.dialog = arg;
		this.activity = activity;
	}
	
    @Override
    public final void onPageFinished(WebView view, String url) {
        // Only a showing dialog is dismissed and cleared; one that was never shown keeps the field
        // non-null.
        if (dialog.progressDialog != null && dialog.progressDialog.isShowing()) {
        	dialog.progressDialog.dismiss();
        	dialog.progressDialog = null;
        }
        super.onPageFinished(view, url);
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Creates and shows a new progress dialog only when none is held, so repeated page starts
        // do not stack dialogs.
        if (dialog.progressDialog == null) {
        	dialog.progressDialog = new ProgressDialog(activity);
        	dialog.progressDialog.setMessage(ResourceHelper.getString(R.string.processing));
        	dialog.progressDialog.show();
        }

        super.onPageStarted(view, url, favicon);
    }
    
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (dialog.progressDialog != null && dialog.progressDialog.isShowing()) {
        	dialog.progressDialog.dismiss();
        	dialog.progressDialog = null;
        }
        Toast.makeText(activity, "Page failed to load. " + description, Toast.LENGTH_SHORT).show();
        // The error text reaches the user through the toast before the dialog's back handling
        // runs.
        dialog.onBackPressed();
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean handled = false;
    	// Returning true for this URL keeps the WebView from loading it; the query is read
    	// instead.
    	if (url.startsWith("http://success.checkout.example"))
    	{
    		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
    		sanitizer.getValue ("merchant_order");
    		String status = sanitizer.getValue("status");
    		// Only "captured" counts as paid. Any other value, or a missing status, leaves the
    		// payment Pending.
    		if ("captured".equals(status))
    		{
    			// The selected fund source is the PaymentCard stored by PhoneNextListener; here
    			// its status becomes APPROVED.
    			PaymentCard theCard = (PaymentCard)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
    			theCard.setStatus(FundStatus.APPROVED);
    			dialog.payment.setStatus(TransactionStatus.Succeed);
    		}
    		else
    		{
    			dialog.payment.setStatus(TransactionStatus.Pending);
    		}
    		CheckoutSession.getInstance().setPaymentResult(dialog.payment);
    		// Clearing pending keeps QiwiCloseListener from overwriting this status with Pending.
    		dialog.pending = false;
    		// Same close codes as QiwiCloseListener: 5 when a PIN is required, otherwise 4.
    		if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED"))
    			dialog.dismissWithCode(5);
    		else
    			dialog.dismissWithCode(4);
    		handled = true;
    	}
    	else if (url.startsWith("http://failure.checkout.example"))
    	{
            // The dialog stays open on failure, so the user can retry in the page or close it.
            ActivityProvider.getInstance().showMessage("Error with Qiwi. Please try again.");
    		handled = true;
    	}
    	                

    		
        // false for every other URL lets the WebView load it normally.
        return handled;
    }

}
