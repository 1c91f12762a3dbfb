/*
 * Copies ThankYouDialog2's remember checkbox into the session: each change writes
 * REMEMBER_USER_DETAILS, which the dialog's Finish handler later reads. Unlike
 * RememberCheckListener, it enables or disables no buttons.
 */
package com.elnerio.android.lib.ui.dialog;

import android.widget.CompoundButton;

import com.elnerio.android.lib.CheckoutSession;

final class ThankYouCheckListener 
   implements CompoundButton.OnCheckedChangeListener {
  
  final ThankYouDialog2 owner;
  
  ThankYouCheckListener(ThankYouDialog2 o) {
    this.owner = o;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    CheckoutSession.getInstance().setValue("REMEMBER_USER_DETAILS", Boolean.valueOf(isChecked));
  }
}
