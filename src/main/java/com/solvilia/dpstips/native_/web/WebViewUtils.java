/*
 * Prepares a WebView for content viewing by turning on DOM storage, database storage and
 * JavaScript, and turns on remote debugging when the app is debuggable.
 */
package com.solvilia.dpstips.native_.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

	@Inject
	public WebViewUtils(){}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void applyViewerConfig(WebView view) {
		// Common settings amongst all newer APIs
		view.getSettings().setDomStorageEnabled(true);

		// Before KitKat the database location has to be given explicitly, so getDir creates or
		// reuses a private directory named webdb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Database path is only set for ApiLevel < 19
			File webdb = view.getContext().getDir("webdb", Context.MODE_PRIVATE);
			view.getSettings().setDatabasePath(webdb.getPath());
		}
		view.getSettings().setDatabaseEnabled(true);

		view.getSettings().setJavaScriptEnabled(true);

		// Remote debugging is a static, process-wide switch, so this affects every WebView in the
		// app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

}
