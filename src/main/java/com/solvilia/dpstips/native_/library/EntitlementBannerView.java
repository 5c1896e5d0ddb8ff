/*
 * WebView that shows a local HTML banner with a JavaScript bridge and cannot be scrolled. The
 * constructor injects dependencies from the application graph and applies viewer settings.
 * onFinishInflate registers the bridge, loads the page and disables long-press, and onTouchEvent
 * drops drag gestures.
 */
package com.solvilia.dpstips.native_.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.jsapi.LibraryApiMediator;
import com.solvilia.dpstips.native_.web.DpsWebChromeClient;
import com.solvilia.dpstips.native_.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
    // --- CONSTANTS ---------------------------------------------------------
    private final static String BANNER_INDEX = "file:///android_asset/banner/index.html";

    // --- VARIABLES ---------------------------------------------------------
    @Inject WebViewUtils _webViewUtils;

    // --- CONSTRUCTORS ------------------------------------------------------
    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        // Runs after injection, since _webViewUtils is null until inject(this) has filled it.
        _webViewUtils.applyViewerConfig(this);
    }

    // --- OVERRIDES ---------------------------------------------------------
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {
        // Registered before loadUrl so the interface is present when the banner page loads.
        this.addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        this.loadUrl(BANNER_INDEX);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        // Returning true consumes long presses, so the WebView's default long-press handling
        // doesn't run.
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.setLongClickable(false);

        this.setWebChromeClient(new DpsWebChromeClient());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignore move and scroll events so the banner cannot be scrolled.
        if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_SCROLL) {
            super.onTouchEvent(event);
        }
        // Always returns true, so every event, including the dropped moves, counts as consumed by
        // the banner.
        return true;
    }
}
