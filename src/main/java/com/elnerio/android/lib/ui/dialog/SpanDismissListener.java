/*
 * Makes the tapped terms link clickable again when the terms web dialog closes, undoing the
 * setClickable(false) call in TermsLinkSpan.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

final class SpanDismissListener implements DialogInterface.OnDismissListener {
    final TermsLinkSpan owner;
    final View view;

    SpanDismissListener(TermsLinkSpan span, View view) {
        this.owner = span;
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        view.setClickable(true);
    }
}
