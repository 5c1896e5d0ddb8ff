package com.solvilia.dpstips.native_.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * An object used to expose methods to JavaScript running in a WebView.
 * They can be referenced by {@link android.webkit.WebView#addJavascriptInterface(Object, String)}
 *
 * Method names should be camelCase to fit Javascript convention, and should be annotated with JavascriptInterface.
 */
public class DpsWebViewJavascriptInterface {

	@Inject NavigationController _navigationController;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject ThreadUtils _threadUtils;
	private JavascriptEventHandler _handler;
	private String _webOverlayId;

	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		_handler = handler;
		_webOverlayId = webOverlayId;
	}

	/**
	 * Handles the JS request to open a new window, formed by calling window.open() or an anchor tag with target="_blank".
	 *
	 * Embedded browsers (WebView) predictably ignore target="_blank" attribute (by design).
	 */
	@JavascriptInterface
	public void openInNewWindow(String url) {
		if (!Strings.isNullOrEmpty(url)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);
			final Uri uri = Uri.parse(url);
			if ("navto".equalsIgnoreCase(uri.getScheme())) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_navigationController.handleNavToUri(uri);
					}
				});
			}
			else if ("goto".equalsIgnoreCase(uri.getScheme())) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_navigationController.handleGoToUri(uri);
					}
				});
			}
			else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
				_navigationController.handleUri(uri, true);
			}
			else {
				// Other schemes are handed to an external activity, if one is available.
				if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
					DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
				}
			}
		}
	}

	@JavascriptInterface
	public void jsEvent(String eventType, int pageX, int pageY, int pageDpiX, int pageDpiY, boolean defaultPrevented) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, pageX, pageY, defaultPrevented);
		_handler.onJSEvent(eventType, pageX, pageY, pageDpiX, pageDpiY, defaultPrevented);
	}

	@JavascriptInterface
	public boolean api15CanScroll(int pageX, int pageY, int scrollX, int scrollY) {
		return _handler.canScroll(pageX, pageY, scrollX, scrollY);

	}
}
