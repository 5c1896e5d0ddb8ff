package com.solvilia.dpstips.native_.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

/**
 * This class exists to provide a figurative "hook" to WebView's JS-handling and callback infrastructure
 * that can be used during testing/debugging to easily log JS errors on WebViews running in the app.
 */
public class DpsWebChromeClient extends WebChromeClient {
	private boolean _jsAlertsEnabled = false;

	/**
	 * This method emulates JS console logging in an Android App context. It is valuable in debug builds.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
			DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
			DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}

		return true;
	}

	/**
	 * This method will prevent the user from confirming /seeing JS-based modal Alerts on DPS content,
	 * unless JS alerts are enabled.
	 */
	@Override
	public boolean onJsAlert(final WebView view, String url, String message, JsResult result) {
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

		// Cancel all JS alerts UNLESS they are enabled
		boolean blockModalAlert = true;
		if (!_jsAlertsEnabled) {
			result.confirm();
		}
		else {
			blockModalAlert = false;
		}

		return blockModalAlert;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota(estimatedSize * 2);
	}

	public void setJsAlertsEnabled(boolean enabled) {
		_jsAlertsEnabled = enabled;
	}
}
