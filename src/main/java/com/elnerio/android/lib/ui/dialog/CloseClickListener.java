/*
 * Close-button handler for BasicWebDialog: a click dismisses the dialog, with no screen reset and
 * no result code.
 */
package com.elnerio.android.lib.ui.dialog;

import android.view.View;

final class CloseClickListener
  implements View.OnClickListener
{
  final BasicWebDialog owner;
  
  CloseClickListener(BasicWebDialog o)
  {
    this.owner = o;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.owner.dismiss();
  }
}
