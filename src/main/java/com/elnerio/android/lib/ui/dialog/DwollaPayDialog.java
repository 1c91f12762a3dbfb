/*
 * Shows the payment server's checkout page for one payment in a WebView, framed by a header, a
 * divider and a footer. As in the other BaseDialog subclasses, super() calls createContentView,
 * which creates the WebView, the progress dialog and both web clients. Only after that can the
 * constructor store the payment and load the page. The URL is ServerConnector's base URL followed
 * by the payment's checkout id. The web clients get this dialog and reach its state through the
 * package-visible progressDialog and payment fields.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.android.lib.task.DwollaPayment;

public final class DwollaPayDialog
  extends BaseDialog
{
  /**
   * Created in createContentView; package-visible so the web clients can show and hide it.
   */
  ProgressDialog progressDialog;
  
  /**
   * Set in the constructor after super() returns, so it is still null while createContentView
   * runs.
   */
  DwollaPayment payment;
  
  /**
   * Set in createContentView during super(). It must not get a field initialiser, which would run
   * after super() and replace the WebView the layout holds.
   */
  private WebView webView;
  
  public DwollaPayDialog(DwollaPayment p)
  {
    super(ActivityProvider.getInstance().getContext());
    this.payment = p;
    // The checkout id is appended as the last path segment of the payment server's checkout URL.
    String url = ServerConnector.getInstance().getBaseUrl() + "/payment/checkout/" + this.payment.getCheckoutId();
    this.webView.loadUrl(url);
  }
  
  @Override
  protected final String getDialogName()
  {
    return "DwollaWebPayDialog";
  }
  
  @Override
  protected final View createContentView()
  {
    // Children of this RelativeLayout are placed by id-based rules, so each anchor view gets its
    // id before any rule refers to it.
    RelativeLayout relativeLayout = new RelativeLayout(getContext());
    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    rootParams.gravity = Gravity.CENTER_HORIZONTAL;
    relativeLayout.setLayoutParams(rootParams);
    relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    relativeLayout.setBackgroundColor(-1118482);
    HeaderView header = new HeaderView(getContext());
    header.setId(60);
    // The header gets no rules, so it sits at the top; the divider hangs below it by id.
    relativeLayout.addView(header, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    int padding = DensityUtils.dpToPx(10);
    DividerView divider = new DividerView(getContext(), true);
    divider.setId(61);
    // A divider one pixel tall, inset by the 10 dp padding on both sides.
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
    dividerParams.setMargins(padding, 0, padding, 0);
    dividerParams.addRule(RelativeLayout.BELOW, header.getId());
    relativeLayout.addView(divider, dividerParams);
    this.webView = new WebView(getContext());
    this.webView.setId(62);
    FooterView footer = new FooterView(getContext());
    footer.setId(63);
    // BELOW the divider and ABOVE the footer make the WebView fill the space between
    // them. The footer's id is set before these rules even though the footer is added last.
    RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0F));
    webViewParams.addRule(RelativeLayout.BELOW, divider.getId());
    webViewParams.addRule(RelativeLayout.ABOVE, footer.getId());
    // FEATURE_PROGRESS is requested before setContentView, which hasn't run yet
    // because this method supplies its argument.
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setBuiltInZoomControls(true);
    this.webView.setScrollbarFadingEnabled(false);
    // The cast assumes the provider's context is an Activity; it is passed to the web client.
    Activity activity = (Activity)ActivityProvider.getInstance().getContext();
    this.progressDialog = new ProgressDialog(getContext());
    this.progressDialog.setMessage(ResourceHelper.getString(R.string.processing));
    this.webView.setWebChromeClient(new DwollaChromeClient(this));
    this.webView.setWebViewClient(new DwollaWebClient(this, activity));
    relativeLayout.addView(this.webView, webViewParams);
    // ALIGN_PARENT_BOTTOM pins the footer to the bottom, and the WebView's ABOVE rule ends it at
    // the footer's top edge.
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    relativeLayout.addView(footer, footerParams);
    return relativeLayout;
  }
}
