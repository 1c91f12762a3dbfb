/*
 * Passes each WebView progress update, a value from 0 to 100, to BasicWebDialog's progress dialog
 * as its progress.
 */
package com.elnerio.android.lib.ui.dialog;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebProgressChromeClient
  extends WebChromeClient
{
  final BasicWebDialog owner;
  
  WebProgressChromeClient(BasicWebDialog o)
  {
    this.owner = o;
  }
  
  @Override
  public final void onProgressChanged(WebView view, int newProgress)
  {
    this.owner.progressDialog.setProgress(newProgress);
  }
}
