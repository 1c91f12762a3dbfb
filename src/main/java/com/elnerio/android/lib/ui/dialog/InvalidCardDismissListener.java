/*
 * Runs when the invalid-card error from CardNumberWatcher closes. It toggles the soft keyboard
 * through the card dialog's input manager, so the keyboard hidden before the error can come back.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

final class InvalidCardDismissListener 
  implements DialogInterface.OnDismissListener {
  
  final CardNumberWatcher owner;
  
  InvalidCardDismissListener(CardNumberWatcher o) {
    this.owner = o;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
	  this.owner.owner.inputMethodManager.toggleSoftInput(2, 1);
  }
  
}
