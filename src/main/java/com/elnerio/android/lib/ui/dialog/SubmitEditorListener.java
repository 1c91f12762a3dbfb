/*
 * Editor-action handler that submits the card form. On action id 6, or on a key event with key
 * code 66, it calls the dialog's onClick with its next button, as if that button were tapped, and
 * returns true. Otherwise it returns false.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.KeyEvent;
import android.widget.TextView;

final class SubmitEditorListener 
  implements TextView.OnEditorActionListener {
  
  final AddCreditCardDialog owner;
  
  SubmitEditorListener(AddCreditCardDialog o) {
    owner = o;
  }
  
  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    boolean handled = false;
    // event is null for actions raised without a key; the null check guards getKeyCode.
    if ((actionId == 6) || ((event != null) && 
      (event.getKeyCode() == 66))) {
      this.owner.onClick(this.owner.nextButton);
      handled = true;
    }
    return handled;
  }
  
}
