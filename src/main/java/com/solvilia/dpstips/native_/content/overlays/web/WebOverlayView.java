/*
 * Presents a web-view overlay from a folio article as a WebView subclass. The constructor copies
 * the overlay's URI and display flags into the inherited web-view state, builds a lifecycle
 * delegate from the injected factory and registers the view as a visibility blocker on it, and
 * creates an OverlayTracker for analytics. Scroll calls are dropped while a pinch-scale is in
 * progress. setScalingFactor keeps the on-screen size fixed by scaling the view up while shrinking
 * its layout params by the same ratio.
 */
package com.solvilia.dpstips.native_.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.IScalableContent;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory;
import com.solvilia.dpstips.native_.content.overlays.IOverlayDataStore;
import com.solvilia.dpstips.native_.content.overlays.IOverlayView;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.WebviewOverlay;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Webview overlay implementation.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final WebviewOverlay _overlay;
    private final Article _article;
    private final OverlayTracker _tracker;
    /**
     * _origHeight and _origWidth hold the layout size from before any scaling; a value below 1
     * means it has not been captured yet.
     */
    private int _origHeight;
    private int _origWidth;
    /**
     * Starts at 0, so the first setScalingFactor call with a nonzero ratio always passes the
     * change check.
     */
    private float _localScalingFactor;

    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore overlayDataStore, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory){
        super(context, overlay.id, activityLifecycleService);

        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
        _overlay = overlay;
        this._article = article;

        this._uri = _overlay.uri;
        this._scaleContentToFit = _overlay.scaleContentToFit;
        this._useTransparentBackground = _overlay.useTransparentBackground;
        this._userInteractionEnabled = _overlay.userInteractionEnabled;

        if ( _overlay.contentDescriptionForAutomation != null ) {
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The injected factory field is read inside the constructor, so it must already be
        // non-null here. The delegate gets this view, the overlay's auto-start settings and the
        // inherited background executor.
        this._lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService, signalFactory);
        this._lifecycleDelegate.addVisibilityBlocker(this);

        // The reading API is enabled only for overlays marked as trusted content.
        this.setReadingApiEnabled(_overlay.isTrustedContent);

        // NOTE: Webview overlays are scaled by _origHeight/_localScalingFactor, so we set pivot X/Y to the origin (0, 0).
        setPivotX(0.f);
        setPivotY(0.f);
    }

    public WebviewOverlay getFolioOverlay() {
        return _overlay;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void unloadContent() {
        // The base unload runs before the tracker records the stop.
        super.unloadContent();

        _tracker.trackStop();
    }

    /**
     * Returns the same object as getFolioOverlay, typed as the base Overlay.
     */
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void scrollBy(int x, int y) {
        // If we're in the middle of scaling, squash scrolling events.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x,y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // If we're in the middle of scaling, squash scrolling events.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x,y);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect rect, boolean b) {
        // Ignores the rect; nothing is stored or applied.
        return;
    }

    /**
     * Scales the view with ScaleX and ScaleY and resizes its LayoutParams by the inverse factor,
     * so that the scaled view keeps its original size on screen.
     */
    @Override
    public void setScalingFactor(float minScalingFactor, float scalingFactor, Rect viewportWhenScaled, boolean snap) {
        super.setScalingFactor(minScalingFactor, scalingFactor, viewportWhenScaled, snap);

        float oldScale = _localScalingFactor;
        // Example: minScalingFactor 0.5 and scalingFactor 1.0 give 2.0, so the view is drawn at
        // twice its size.
        _localScalingFactor = scalingFactor /minScalingFactor;

        if ( Float.compare(_localScalingFactor, oldScale) != 0 ) { // don't make this call every time.
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);

            if ( getLayoutParams() != null ) {
                // The size is captured on the first change that finds layout params, and only
                // while it is still unset or non-positive. Later calls therefore divide the
                // original size, not an already shrunken one.
                if ( _origHeight < 1 ) {
                    _origHeight = getLayoutParams().height;
                }

                if ( _origWidth < 1 ) {
                    _origWidth = getLayoutParams().width;
                }

                // Continuing the example, an original height of 400 becomes round(400 / 2.0) =
                // 200. With scale 2.0, that still covers 400 pixels on screen.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }
}
