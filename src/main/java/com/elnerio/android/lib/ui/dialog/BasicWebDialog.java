/*
 * Shows one URL in a WebView with JavaScript on and a Close button below it. super() builds the
 * layout through createContentView, which creates the WebView, the progress dialog and both web
 * clients, so webView is set only once super() returns and the constructor can load the URL.
 * WebPageClient shows and hides progressDialog around each page load, and WebProgressChromeClient
 * feeds it progress. The Close button, a back press and a load error all just dismiss the dialog,
 * without the screen handling that BaseDialog does on back.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.ui.widget.StyledButton;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;

public final class BasicWebDialog
		extends BaseDialog {

	/**
	 * Package-visible so WebPageClient and WebProgressChromeClient can show, hide and update it;
	 * it is created in createContentView.
	 */
	ProgressDialog progressDialog;

	private WebView webView;

	public BasicWebDialog(String url) {
		super(ActivityProvider.getInstance().getContext());
		webView.loadUrl(url);
	}

	@Override
	protected final String getDialogName() {
		return "BasicWebViewDialog";
	}

	@Override
	protected final View createContentView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(-1118482);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		webView = new WebView(getContext());
		// FEATURE_PROGRESS is requested while the content is still being built,
		// before setContentView runs.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		webView.getSettings().setJavaScriptEnabled(true);

		// The cast assumes the provider's current context is an Activity; WebPageClient uses it
		// for its error toast.
		Activity activity = (Activity) ActivityProvider.getInstance().getContext();

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(ResourceHelper.getString(R.string.processing));

		webView.setWebChromeClient(new WebProgressChromeClient(this));
		webView.setWebViewClient(new WebPageClient(this, activity));

		// The WebView starts at 360 dp tall, and its weight of 1 gives it any height left over
		// above the Close button.
		linearLayout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(360), 1.0F));

		StyledButton buttonClose = new StyledButton(getContext());
		buttonClose.setText(ResourceHelper.getString(R.string.close));
		buttonClose.setOnClickListener(new CloseClickListener(this));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = DensityUtils.dpToPx(5);
		layoutParams.setMargins(margin, margin, margin, margin);

		linearLayout.addView(buttonClose, layoutParams);
		return linearLayout;
	}

	@Override
	public final void onBackPressed() {
		dismiss();
	}
}
