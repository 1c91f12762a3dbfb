/*
 * Editor-action handler: on action id 5, or on a key event with key code 66, it moves focus to the
 * expiry month field and returns true to consume the action. Any other action returns false, so
 * the default handling runs.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.KeyEvent;
import android.widget.TextView;

final class FocusNextEditorListener implements TextView.OnEditorActionListener {
  
  final AddCreditCardDialog owner;
  
  FocusNextEditorListener(AddCreditCardDialog o) {
    this.owner = o;
  }
  
  @Override
  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // event is null for actions raised without a key, and the null check keeps those from
    // throwing.
    if ((actionId == 5) || ((event != null) && 
      (event.getKeyCode() == 66))) {
      this.owner.expMonthField.requestFocus();
      handled = true;
    }
    return handled;
  }
}
