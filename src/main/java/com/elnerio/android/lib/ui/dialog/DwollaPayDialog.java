package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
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

/**
 * Shows the Dwolla checkout page for a payment in a WebView placed between the header and the
 * footer.
 */
public final class DwollaPayDialog
  extends BaseDialog
{
  ProgressDialog progressDialog;
  
  DwollaPayment payment;
  
  /**
   * Assigned in createContentView during super(). It must keep no initializer, or it would be
   * nulled after super() returns.
   */
  private WebView webView;
  
  public DwollaPayDialog(DwollaPayment p)
  {
    super(ActivityProvider.getInstance().getContext());
    // payment is set only after super(), so it is still null while createContentView runs.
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
    RelativeLayout relativeLayout = new RelativeLayout(getContext());
    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(-1, -1);
    rootParams.gravity = 1;
    relativeLayout.setLayoutParams(rootParams);
    relativeLayout.setGravity(1);
    relativeLayout.setBackgroundColor(-1118482);
    HeaderView header = new HeaderView(getContext());
    header.setId(60);
    relativeLayout.addView(header, new LinearLayout.LayoutParams(-2, -2));
    int padding = DensityUtils.dpToPx(10);
    DividerView divider = new DividerView(getContext(), true);
    divider.setId(61);
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(-1, 1);
    dividerParams.setMargins(padding, 0, padding, 0);
    dividerParams.addRule(3, header.getId());
    relativeLayout.addView(divider, dividerParams);
    this.webView = new WebView(getContext());
    this.webView.setId(62);
    FooterView footer = new FooterView(getContext());
    footer.setId(63);
    // Rules 3 (BELOW the divider) and 2 (ABOVE the footer) make the WebView fill the space between
    // them. The footer's id is set before these rules even though the footer is added last.
    RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
    webViewParams.addRule(3, divider.getId());
    webViewParams.addRule(2, footer.getId());
    // Feature 2 is FEATURE_PROGRESS. It is requested before setContentView, which hasn't run yet
    // because this method supplies its argument.
    getWindow().requestFeature(2);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setBuiltInZoomControls(true);
    // Keeps scrollbars visible instead of fading them out.
    this.webView.setScrollbarFadingEnabled(false);
    Activity activity = (Activity)ActivityProvider.getInstance().getContext();
    this.progressDialog = new ProgressDialog(getContext());
    this.progressDialog.setMessage(ResourceHelper.getString(R.string.processing));
    this.webView.setWebChromeClient(new DwollaChromeClient(this));
    this.webView.setWebViewClient(new DwollaWebClient(this, activity));
    relativeLayout.addView(this.webView, webViewParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(-1, -2);
    // Rule 12 is ALIGN_PARENT_BOTTOM, which pins the footer to the bottom.
    footerParams.addRule(12);
    relativeLayout.addView(footer, footerParams);
    return relativeLayout;
  }
}
