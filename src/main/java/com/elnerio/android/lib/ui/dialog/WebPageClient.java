/*
 * Ties BasicWebDialog's progress dialog to page loading: shown when a page starts, hidden when it
 * finishes. A load error hides it, shows a toast with the error description on the given activity,
 * and dismisses the whole web dialog.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class WebPageClient
  extends WebViewClient
{
  final Activity activity;
  
  final BasicWebDialog owner;
  
  WebPageClient(BasicWebDialog o, Activity activity)
  {
    this.owner = o;
    this.activity = activity;
  }
  
  @Override
  public final void onPageFinished(WebView view, String url)
  {
    this.owner.progressDialog.hide();
    super.onPageFinished(view, url);
  }
  
  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    this.owner.progressDialog.show();
    super.onPageStarted(view, url, favicon);
  }
  
  @Override
  public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    // The progress dialog is hidden first so it does not stay on screen after the web dialog is
    // dismissed below.
    this.owner.progressDialog.hide();
    Toast.makeText(this.activity, "Page failed to load. " + description, 0).show();
    this.owner.dismiss();
  }
}
