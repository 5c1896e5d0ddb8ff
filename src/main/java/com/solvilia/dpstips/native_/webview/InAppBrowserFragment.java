/*
 * Fragment that shows a web page inside the app, with its own back, forward, stop-or-reload and
 * open-externally buttons in the action bar. Injection runs in the constructor. onCreateView
 * builds the layout and WebView once and caches the root, so later calls only reattach it and
 * rebuild the action bar. A WebChromeClient feeds page progress into updateProgress and
 * updateNavigationButtons, which keep the progress bar and button states in step with the WebView.
 * The pause, resume and destroy callbacks pass the lifecycle on to the WebView.
 */
package com.solvilia.dpstips.native_.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.web.WebViewUtils;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    WebViewClientFactory _webViewClientFactory;

    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String _url = null;

    private final OnClickListener _cancelRefreshClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Progress 100 means the load has finished, so the same button reloads; any lower
            // value stops the current load.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            }
            else {
                _webView.stopLoading();
            }
        }
    };
    private final OnClickListener _goBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            _webView.goBack();
            // Refreshes the enabled states after navigating; progress callbacks refresh them again
            // as the page loads.
            updateNavigationButtons();
        }
    };
    private final OnClickListener _goForwardClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };
    private final OnClickListener _openExternalClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hands the page currently shown, not the entry URL, to the external handler.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    /* lifecycle methods */

    public InAppBrowserFragment() {
        super();

        // Fields marked @Inject are filled here, so they are set before any lifecycle callback
        // uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        if (_webView != null) {
            // The WebView is blanked and removed from its parent before destroy() is called, since
            // the platform expects a detached WebView to be destroyed.
            _webView.loadUrl("about:blank");
            if (_webView.getParent() instanceof ViewGroup) {
                ((ViewGroup)_webView.getParent()).removeView(_webView);
            }
            _webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view;

        // A cached root survives view recreation, so the WebView keeps its page and history
        // instead of reloading.
        if (_containerView != null) {
            // Check the parent of the cached container view and unhook ourselves from it here
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup)_containerView.getParent()).removeView(_containerView);
            }

            // Place this frames own action bar over the top of the container view
            updateActionBar(inflater);

            view = _containerView;
        }
        else {
           _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_in_app_browser, null);

            _webView = (WebView) _containerView.findViewById(R.id.webView);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.progressBar);

            // updateActionBar reads the WebView's progress and history and changes _progressBar's
            // visibility, so it must run after both fields are assigned.
            updateActionBar(inflater);

            // Apply config
            _webViewUtils.applyViewerConfig(_webView);

			_webView.getSettings().setLoadWithOverviewMode(true);
			_webView.getSettings().setUseWideViewPort(true);
			_webView.getSettings().setSupportZoom(true);
			_webView.getSettings().setBuiltInZoomControls(true);
						
			_webView.getSettings().setDisplayZoomControls(false);

            // The clients are set before loadUrl so the first load is already handled by them.
            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
            _webView.setWebChromeClient(_webChromeClient);

            // Grab entry URL from intent
            _url = getActivity().getIntent().getExtras().getString("url");
            // Loads the entry URL read from the hosting activity's intent extras; that intent must
            // have extras, otherwise reading them throws before this point.
            _webView.loadUrl(_url);

            view = _containerView;
        }

        return view;
    }

    /* view code */

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

    private void updateActionBar(LayoutInflater inflater) {
        ActionBar actionBar = getActivity().getActionBar();
        // removing unnecessary things from the action bar
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        // setup our custom view into action bar area
        View actionBarView = inflater.inflate(R.layout.actionbar_browser, null);
        actionBar.setCustomView(actionBarView);

        _backButton = (ImageButton)actionBarView.findViewById(R.id.actionBarBackButton);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton)actionBarView.findViewById(R.id.actionBarForwardButton);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        // Needs _backButton and _forwardButton set just above, and a non-null _webView.
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton)actionBarView.findViewById(R.id.actionBarCancelRefreshButton);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Brings the new cancel/refresh button to the WebView's current state, which matters when
        // the cached view is reattached while a page is loading.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton)actionBarView.findViewById(R.id.actionBarExternalButton);
        _externalButton.setOnClickListener(_openExternalClickListener);

    }

    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress) {

        // Progress callbacks can arrive while the fragment is not attached, where getResources()
        // would fail, so updates are skipped then.
        if (isAdded()) {

            // Switching to the loading state only while the bar is GONE avoids resetting the icon
            // on every step: progress 30 then 60 shows the bar and cancel icon once, and 100 hides
            // the bar and shows refresh.
            if (progress < 100 && _progressBar.getVisibility() == ViewGroup.GONE) {
                _progressBar.setVisibility(View.VISIBLE);
                _cancelRefreshButton.setImageResource(R.drawable.navigation_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.action_bar_cancel_description));
            }
		
            _progressBar.setProgress(progress);

            if (progress == 100) {
                _progressBar.setVisibility(View.GONE);
                _cancelRefreshButton.setImageResource(R.drawable.navigation_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.action_bar_refresh_description));
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView exists only after onCreateView, so pause and resume are skipped before then.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
