/*
 * Opens the birth-date picker when the date-mode personal-number field gains focus, using the same
 * guard and stored date as the click path.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.DatePickerDialog;
import android.view.View;

final class DateFieldFocusListener implements View.OnFocusChangeListener {
    final KlarnaPaymentDialog owner;

    DateFieldFocusListener(KlarnaPaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing, so the picker opens only on the change into focus.
        if (hasFocus) {
            if (owner.datePickerDialog == null || owner.datePickerDialog.isShowing() == false) {
                owner.datePickerDialog = new DatePickerDialog(owner.getContext(), owner.dateSetListener, owner.year, owner.month, owner.day);
                owner.datePickerDialog.show();
            }
        }
    }
}
