/*
 * Dismiss listener that holds an AddCreditCardDialog. When its dialog closes, it toggles the soft
 * keyboard through that dialog's input manager, using the same flags as the card error listeners.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

final class KeyboardHideListener implements DialogInterface.OnDismissListener {
  
  final AddCreditCardDialog owner;
  
  KeyboardHideListener(AddCreditCardDialog o) {
    owner = o;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
    this.owner.inputMethodManager.toggleSoftInput(2, 1);
  }
}
