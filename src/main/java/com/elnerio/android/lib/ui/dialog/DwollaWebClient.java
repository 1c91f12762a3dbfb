package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.enums.TransactionStatus;
import com.elnerio.android.lib.support.ActivityProvider;

/**
 * Watches the Dwolla checkout page for its return to the checkout's success or failure address.
 */
final class DwollaWebClient extends WebViewClient {

	final DwollaPayDialog dialog;
	final Activity activity;

	DwollaWebClient(DwollaPayDialog arg, Activity activity) {
		dialog = arg;
		this.activity = activity;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Toast.makeText(activity, "Page failed to load. " + description, Toast.LENGTH_SHORT).show();
		dialog.onBackPressed();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://success.checkout.example")) {
			dialog.payment.setStatus(TransactionStatus.Succeed);
			CheckoutSession.getInstance().setPaymentResult(dialog.payment);
			dialog.dismissWithCode(CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED") ? 5 : 4);
			return true;
		} else if (url.startsWith("http://failure.checkout.example")) {
			ActivityProvider.getInstance().showMessage("Error with Dwolla. Please try again.");
			return true;
		}
		return false;
	}
}
