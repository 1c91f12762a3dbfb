/*
 * Handles a tap on the terms link by building the terms URL from the server base URL, the merchant
 * language and the merchant id, and opening it in a web dialog.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.style.ClickableSpan;
import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.CustomerData;
import com.elnerio.android.lib.support.ServerConnector;

import java.util.Locale;

final class TermsLinkSpan extends ClickableSpan {
    private final KlarnaPaymentDialog owner;

    TermsLinkSpan(KlarnaPaymentDialog dialog) {
        super();
        this.owner = dialog;
    }

    @Override
    public void onClick(View view) {
        // Disabling the view blocks further taps while the dialog is open; SpanDismissListener
        // enables it again on dismiss.
        view.setClickable(false);

        CustomerData cd = owner.customerData;
        String baseUrl = ServerConnector.getInstance().getBaseUrl() + "/villkor";
        String languageSuffix = "";
        // Only the exact code "SV" gets no suffix; "DE" gives "_de", and lowercase "sv" still
        // gives "_sv".
        if (!"SV".equals(CheckoutSession.getInstance().getMerchantSettings().getLanguageCode())) {
            languageSuffix = "_" + CheckoutSession.getInstance().getMerchantSettings().getLanguageCode().toLowerCase(Locale.US);
        }
        // get merchant id
        String url = baseUrl + languageSuffix + ".yaws?eid=" + CheckoutSession.getInstance().getMerchantSettings().getMerchantId() + "&charge=0";
        BasicWebDialog wt = new BasicWebDialog(url);
        wt.setOnDismissListener(new SpanDismissListener(this, view));
        wt.show();
    }
}
