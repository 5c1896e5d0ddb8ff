package com.solvilia.dpstips.native_.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * This WebViewClient can be used to listen to events unique to the lifecycle of a page being
 * loaded within a WebView, and modify behavior accordingly.
 */
public class DpsWebViewClient extends WebViewClient {

	@Inject NetworkUtils _networkUtils;

	public DpsWebViewClient() {
		((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String uri_str) {
		boolean overrideUrl;

		Uri uri = Uri.parse(uri_str);
		if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", uri_str);
			overrideUrl = true;
		}
		else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", uri_str);
			overrideUrl = false;
		}

		return overrideUrl;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Don't do anything with about:blank uris
		if (!url.equals("about:blank")) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

			String jsFile = readFile(view, "webview/adobe_event_bridge_early.js");
			injectJavascript(view, jsFile);
		}
	}

	@Override
	public void onPageFinished(WebView view, final String url) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

		// Don't do anything with about:blank uris
		if (!url.equals("about:blank")) {
			String jsFile = readFile(view, "webview/adobe_event_bridge.js");
			// Inject API level via JS preprocessor app-side.
			jsFile = jsFile.replace("VALUE_FROM_JAVA__IS_API_15",
					Boolean.toString(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)));
			injectJavascript(view, jsFile);

			// Inject various less-relevant javascript files.
			jsFile = readFile(view, "webview/adobedps_walk_dom_elements.js");
			injectJavascript(view, jsFile);
			jsFile = readFile(view, "webview/adobedps_new_windows.js");
			injectJavascript(view, jsFile);

			((DpsAbstractWebView) view).onPageFinished();
		}
	}

	/**
	 * Different methods injecting JS into a WebView is required for ApiLevel 19+
	 * @param script Javascript to inject into WebView.
	 */
	@SuppressLint("NewApi")
	private void injectJavascript(WebView view, String script) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.loadUrl("javascript:" + script);
		}
		else {
			view.evaluateJavascript(script, null);
		}
	}

	/**
	 * Reads a string out of an application asset synchronously.
	 * @param view A WebView we'll use to fetch the application context assets.
	 * @param assetPath Path to the file to be read, within the application assets dir.
	 * @return A String with the contents of the file, or null if it cannot be read.
	 */
	private String readFile(WebView view, String assetPath) {
		String result = null;

		final Closer closer = Closer.create();
		try {
			InputStream webViewJsIs = closer.register(view.getContext().getAssets().open(assetPath));
			InputStreamReader webViewJsIsr = new InputStreamReader(webViewJsIs, Charsets.UTF_8);
			result = CharStreams.toString(webViewJsIsr);
		}
		catch (IOException error) {
			DpsLog.e(DpsLogCategory.WEBVIEW, error, "Cannot read %s", assetPath);
		}
		finally {
			try {closer.close();} catch (IOException ignore) {}
		}

		return result;
	}
}
