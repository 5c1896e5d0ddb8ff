/*
 * WebView that hosts the HTML library page bundled in the assets, with a JavaScript bridge, pinch
 * zoom and a URL filter. The constructor injects dependencies and applies viewer and zoom
 * settings. onFinishInflate registers the bridge, loads the page and installs clients that log
 * load errors and decide which links stay inside the view.
 */
package com.solvilia.dpstips.native_.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.jsapi.LibraryApiMediator;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.web.DpsWebChromeClient;
import com.solvilia.dpstips.native_.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView
{
    // --- VARIABLES -----------------------------------

    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject NetworkUtils _networkUtils;
    @Inject WebViewUtils _webViewUtils;

    // --- CONSTRUCTORS --------------------------------

    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        // Needs the injected _webViewUtils, so it must follow inject(this).
        _webViewUtils.applyViewerConfig(this);
        // Overview mode with a wide viewport lays the page out at its declared width and zooms out
        // to fit the screen. Pinch zoom stays on while the on-screen zoom buttons are hidden.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    // --- METHODS -------------------------------------
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate()
    {
        // Added before loadUrl so the library page can call the bridge once it has loaded.
        this.addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        this.loadUrl("file:///android_asset/library/index.html");
        this.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });
        this.setLongClickable(false);
        this.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the URL. Unresolvable URLs are
                // blocked, and resolvable ones handled by the external handler are also kept out
                // of the view. Only the rest, such as a resolvable link the handler declines, load
                // in the view.
                boolean resolvable = true;

                if (!UriUtils.isResolvableUri(Uri.parse(url), _networkUtils))
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
                }
                else
                {
                    // If it was handled by the ExternalIntentHandler, do NOT resolve in the WebView
                    if (_externalIntentHandler.handleUri(Uri.parse(url)))
                    {
                        resolvable = true;
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                        resolvable = false;
                    }
                }

                return resolvable;
            }
        });

        DpsWebChromeClient dpsWebChromeClient = new DpsWebChromeClient();
        // Unlike the banner view, this view shows the library page's JavaScript alerts.
        dpsWebChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(dpsWebChromeClient);
    }
}
