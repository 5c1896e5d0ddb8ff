/*
 * A web view that shows one HTML asset, hides itself until the page lifts a visibility blocker,
 * and forwards size and scroll events to an optional analytics tracker. The constructor sets the
 * inherited web view settings from the asset, then builds the lifecycle delegate from the injected
 * factory. That field is read inside the constructor, so it must already be injected when the
 * superclass constructor returns. The tracker is attached and detached through a pair of methods,
 * and invalidate and onScrollChanged report to it while it is attached.
 */
package com.solvilia.dpstips.native_.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.solvilia.dpstips.native_.analytics.AnalyticsFolioController;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.concurrent.CalledFromWrongThreadException;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;

    private AnalyticsFolioController _analyticsContentTracker;
    private boolean _shouldNotifyContentHeightChanges;

    public HtmlAssetView(Context context,
                         Asset asset,
                         LoadPriority.ContentType contentType,
                         String namedAnchor,
                         boolean enableReadingApi,
                         SignalFactory signalFactory,
                         ActivityLifecycleService activityLifecycleService)
    {
        super(context, "HTMLArticle", activityLifecycleService);

        // Both the asset and its size are required; either being null throws before any field of
        // this class is set.
        if (asset == null)
            throw new IllegalArgumentException("Asset is null");
        else if (asset.size == null)
            throw new IllegalArgumentException("Asset size is null");

        _asset = asset;
        _contentType = contentType;
        _namedAnchor.set(namedAnchor);

        // Inherited settings: load the asset's uri, scale content to fit, keep an opaque
        // background and allow interaction.
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);

        // html content will dictate when it can be displayed
        _lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(enableReadingApi);
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRect, boolean forceUpdate)
    {
        // not used in this class
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor)
    {
        if (!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");

        // escape the anchor so it cannot break out of the script string literal
        String escapedAnchor = namedAnchor == null ? null : namedAnchor
                .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");

        @SuppressWarnings("StringBufferReplaceableByString")
        String scriptCode = new StringBuilder()
                .append("window.location.hash=\"").append(escapedAnchor).append("\";")
                .toString();

        // evaluateJavascript exists only from KitKat, so older versions run the script as a
        // javascript: URL; newer ones evaluate it with no result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            loadUrl(new StringBuilder()
                            .append("javascript:")
                            .append(scriptCode)
                            .toString()
            );
        else
            evaluateJavascript(scriptCode, null);
    }

    /**
     * The flag arms a single height report that invalidate sends once both heights are positive.
     */
    public void setAnalyticsContentTracker(AnalyticsFolioController analyticsContentTracker, boolean shouldNotifyContentHeightChanges)
    {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();

        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges)
        {
            int scaledContentHeight = getContentHeight();
            int scaledViewHeight = getHeight();

            // Either height can still be zero early on, so the report waits; for example 3000 and
            // 800 are sent once, and the flag then stays false.
            if (scaledContentHeight > 0 && scaledViewHeight > 0)
            {
                // notify only once
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(scaledContentHeight, scaledViewHeight);
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        // While a tracker is attached, each scroll change reports the new vertical offset.
        if (_analyticsContentTracker != null)
            _analyticsContentTracker.markPageViewedForHtmlContent(scrollY);
    }

    /**
     * Clearing both fields stops scroll reports and any pending height report.
     */
    public void detachAnalyticsContentTracker()
    {
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
