/*
 * When the card-not-accepted error from CardNumberWatcher closes, toggles the soft keyboard
 * through the card dialog's input manager so the keyboard hidden before the error can return.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

final class UnsupportedCardDismissListener
  implements DialogInterface.OnDismissListener {
  final CardNumberWatcher owner;
  
  UnsupportedCardDismissListener(CardNumberWatcher o) {
    this.owner = o;
  }
 
  @Override
  public final void onDismiss(DialogInterface dialog) {
	  this.owner.owner.inputMethodManager.toggleSoftInput(2, 1);
  }
}
