package com.elnerio.android.lib.ui.dialog;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class QiwiChromeClient extends WebChromeClient {
	
	final QiwiWebDialog dialog;
	QiwiChromeClient(QiwiWebDialog arg)
	{
		this.dialog = arg;
	}
	    
	    @Override
	    public final void onProgressChanged(WebView view, int progress) {
	        // The progress dialog is cleared once a page finishes or fails
	        if (dialog.progressDialog != null)
	            dialog.progressDialog.setProgress(progress);
	    }
	}
