/*
 * Dialog that shows the Qiwi payment page in a WebView and reports the outcome. The constructor
 * loads the page, which relies on createContentView having created the WebView. QiwiWebViewClient
 * watches redirects, sets the payment status and pending, and manages progressDialog, while
 * QiwiChromeClient feeds page progress into progressDialog. The close button's QiwiCloseListener
 * reports whatever status the payment has at that moment.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.task.WebPayment;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.RoundedButtonBackground;

public final class QiwiWebDialog extends BaseDialog {
	 
	  /**
	   * Shared with both web clients. This class creates it unshown. QiwiWebViewClient sets it to
	   * null after dismissing a showing one, and creates and shows a new one in onPageStarted only
	   * when it is null.
	   */
	  ProgressDialog progressDialog;
	  private WebView webView;
	  /**
	   * Stays true until the success redirect has been handled; QiwiCloseListener then marks the
	   * payment Pending.
	   */
	  boolean pending = true;
	  /**
	   * Status is written by QiwiWebViewClient and QiwiCloseListener before it is stored as the
	   * session's payment result.
	   */
	  WebPayment payment;
	  
	  public QiwiWebDialog(WebPayment payment)
	    {
		 super(ActivityProvider.getInstance().getActivity());
		 this.payment = payment;
		 // replace swaps every occurrence. For example, ".../external/pay" becomes
		 // ".../iframe/pay".
		 String url = payment.getUrl().replace("external", "iframe");
		 // webView is assigned only in createContentView, so that method must already have run.
		 this.webView.loadUrl(url);
		}
	    
		@Override
		protected final String getDialogName() {
			return "QiwiWebPayDialog";
		}
		
		@Override
		protected final View createContentView() {
		   int dim = DensityUtils.dpToPx(10);	
		   Context context = getContext();
		   RelativeLayout rl = new RelativeLayout(context);
		   LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		   fill.gravity = Gravity.CENTER_HORIZONTAL;
		   rl.setLayoutParams(fill);
		   rl.setGravity(Gravity.CENTER_HORIZONTAL);
		   rl.setBackgroundColor(0xffeeeeee);

		   HeaderView header = new HeaderView(getContext());
	      header.setId(60);
	      rl.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	      
	      DividerView divider = new DividerView(getContext(), true);
	      divider.setId(61);
	      RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
	      dividerParams.setMargins(dim, 0, dim, 0);
	      dividerParams.addRule(RelativeLayout.BELOW, header.getId());
	      rl.addView(divider, dividerParams);
	      
	      webView = new WebView(getContext());
	      webView.setId(62);
	      Button loadButton = new Button(getContext());
	      // The id is set now so the WebView's ABOVE rule can name the close button before the
	      // button is added.
	      loadButton.setId(64);
	      RelativeLayout.LayoutParams loadParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
	    		  RelativeLayout.LayoutParams.WRAP_CONTENT, 1));
	      // The WebView fills the space between the divider and the close button, which itself
	      // sits above the footer (id 63).
	      loadParams.addRule(RelativeLayout.BELOW, divider.getId());
          loadParams.addRule(RelativeLayout.ABOVE, loadButton.getId());
          
          // Android accepts requestFeature only before the window content is installed.
          getWindow().requestFeature(Window.FEATURE_PROGRESS);

          
          
          // JavaScript is enabled for the payment page, and zoom controls let users scale it on
          // small screens.
          webView.getSettings().setJavaScriptEnabled(true);
          webView.getSettings().setBuiltInZoomControls(true);
          webView.setScrollbarFadingEnabled(false);
          
  
          // The web client builds its own progress dialogs and toasts from this activity rather
          // than from the dialog's context.
          Activity activity = (Activity)ActivityProvider.getInstance().getActivity();
          progressDialog = new ProgressDialog(getContext());
          progressDialog.setMessage(ResourceHelper.getString(R.string.processing));
          // Passing this dialog lets the client update progressDialog.
          webView.setWebChromeClient(new QiwiChromeClient(this));
          
          // Set client
          webView.setWebViewClient(new QiwiWebViewClient(this, activity));

          
          rl.addView(webView, loadParams);
          
          FooterView footer = new FooterView(getContext());
          footer.setId(63);
          
          RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
  		    RelativeLayout.LayoutParams.WRAP_CONTENT);
          loadButton.setText(ResourceHelper.getString(R.string.close));
          // Custom rounded background, with white bold 17sp centered text, instead of the default
          // button look.
          loadButton.setBackgroundDrawable(new RoundedButtonBackground());
          loadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
          loadButton.setTextColor(0xffffffff);
          loadButton.setTypeface(Typeface.DEFAULT_BOLD);
          loadButton.setGravity(Gravity.CENTER);
	  	  // Lets the user leave at any time; the payment is then reported with its current status.
	  	  loadButton.setOnClickListener(new QiwiCloseListener(this));
	  	  closeParams.addRule(RelativeLayout.ABOVE, footer.getId());
	  	dim = DensityUtils.dpToPx(10);	
	  	closeParams.setMargins(dim, dim, dim, DensityUtils.dpToPx(5));
	  	rl.addView(loadButton, closeParams); 
	  	
	  	RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      	footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      	rl.addView(footer, footerParams);
	  	
	  	return rl;
		}

}
