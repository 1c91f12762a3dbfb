package com.elnerio.android.lib.ui.dialog;

import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class DwollaChromeClient extends WebChromeClient {

	final DwollaPayDialog dialog;

	DwollaChromeClient(DwollaPayDialog arg) {
		dialog = arg;
	}

	@Override
	public final void onProgressChanged(WebView view, int progress) {
		dialog.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
	}
}
