/*
 * Keeps every link navigation inside the same WebView.
 */
package com.solvilia.dpstips.native_.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// Returning true stops the WebView from loading the URL a second time.
		return true;
	}

}
