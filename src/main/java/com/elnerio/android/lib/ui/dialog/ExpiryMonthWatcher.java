/*
 * After each edit of the expiry month, moves focus to the CVV field when the expiry year field
 * already holds two characters. Example: with "27" in the year field, editing the month moves
 * focus to the CVV; with the year empty, focus stays.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;

final class ExpiryMonthWatcher 
  implements TextWatcher {
  
  final AddCreditCardDialog owner;
  
  ExpiryMonthWatcher(AddCreditCardDialog o) {
    owner = o;
  }
  
  @Override
  public final void afterTextChanged(Editable e) {
    if (owner.expYearField.getText().length() == 2) {
      owner.cvvField.requestFocus();
    }
  }
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {}
  
}
