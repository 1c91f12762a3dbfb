/*
 * Keeps ThankYouDialog's remember-me choice in step with the session. Each change stores
 * REMEMBER_USER_DETAILS and enables the enhance-security button only while the box is checked.
 */
package com.elnerio.android.lib.ui.dialog;

import android.widget.CompoundButton;

import com.elnerio.android.lib.CheckoutSession;

final class RememberCheckListener implements CompoundButton.OnCheckedChangeListener {
  
  final ThankYouDialog owner;
  
  RememberCheckListener(ThankYouDialog thankYouDialog) {
    owner = thankYouDialog;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean rememberChecked) {
    CheckoutSession.getInstance().setValue("REMEMBER_USER_DETAILS", Boolean.valueOf(rememberChecked));
    owner.enhanceSecurityButton.setEnabled(rememberChecked);
    // When MANDATORY_PATTERN is set, Finish is enabled only while the box is unchecked, so Finish
    // and the security button are never enabled together.
    if (CheckoutSession.getInstance().getBoolean("MANDATORY_PATTERN")) {
      owner.finishButton.setEnabled(!rememberChecked);
    }
  }
}
