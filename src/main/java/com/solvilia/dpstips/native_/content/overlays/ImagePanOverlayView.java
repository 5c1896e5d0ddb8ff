/*
 * Builds the on-page view for an image-pan overlay: a two-dimensional scroll view holding the
 * asset for the current orientation, which the user can pan and, when the asset is larger than the
 * overlay bounds, zoom. The constructor injects dependencies, picks the asset and initial
 * viewport, creates the content view, derives zoom and scale limits from the overlay bounds, and
 * starts in the disabled state. setOverlayEnabled switches between an interactive state and a
 * hidden, locked state reset to the initial scroll position; a single tap enables it, and a double
 * tap or losing focus disables it. Lifecycle events are passed on to the content view.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.AssetView;
import com.solvilia.dpstips.native_.content.CrossfadeView;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.content.RendererFactory;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.ImagePanOverlay;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {

    /**
     * Filled by the application graph during construction and null until then.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final IContent _contentView;
    private final ScrollView2D _scrollView;
    /**
     * Scroll position restored each time the overlay is disabled.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;
    /**
     * True only when the minimum scale is below 1; enabling the overlay reapplies this value
     * instead of always allowing zoom.
     */
    private final boolean _scalingEnabled;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    public ImagePanOverlayView(final Context context, final Article article, final ImagePanOverlay overlay, final Orientation orientation, final SignalFactory signalFactory) {
        // Only these four arguments are checked.
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }
        // Must run before any use of _rendererFactory, _viewFactory or _folioViewUtils below,
        // since those fields stay null until this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            // Without a configured viewport the whole asset is used; a 1000x800 asset gives
            // Rect(0, 0, 1000, 800).
            initialViewport = _overlay.landscapeInitialViewport != null ? _overlay.landscapeInitialViewport : new Rect(0, 0, asset.size.width, asset.size.height);
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport != null ? _overlay.portraitInitialViewport : new Rect(0, 0, asset.size.width, asset.size.height);
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Raster assets get a single view; PDF assets get a base view plus a second view of the
        // same asset from rendererForPdfAsset with both flags true, combined in a CrossfadeView
        // with 200 as its last argument; any other asset type is rejected.
        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (asset instanceof PdfAsset) {
            final AssetView baseView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            final AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, baseView, viewportView, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Each position event runs the base handling and then goes to the content view; onFocus
        // adds nothing, while onUnfocus returns the overlay to its disabled state.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(final int subPriority, final WindowLocation location) {
                super.onNear(subPriority, location);
                _contentView.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(final int subPriority, final WindowLocation location) {
                super.onFar(subPriority, location);
                _contentView.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always reports FULL, whatever state the content view is in.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        final float boundsWidth = overlayBounds.width();
        final float boundsHeight = overlayBounds.height();
        // Asset size divided by bounds size: a 1000x800 asset in 500x400 bounds gives 2 and 2.
        // Zero-sized bounds yield infinity rather than an exception, because this is float
        // division.
        final float widthZoomFactor = asset.size.width / boundsWidth;
        final float heightZoomFactor = asset.size.height / boundsHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), widthZoomFactor, overlayBounds.height(), heightZoomFactor);

        // Fits the asset to the bounds along the looser axis, capped at 1: 500x400 bounds and a
        // 1000x800 asset give max(0.5, 0.5) = 0.5. The result is 1 whenever the asset fits within
        // the bounds on either axis, which turns scaling off below.
        final float minScaleFactor = Math.min(Math.max(boundsWidth / asset.size.width, boundsHeight / asset.size.height), 1f);
        // Scale that fits the initial viewport to the bounds, never below the minimum and never
        // above 1: a 250x200 viewport gives max(2, 2) = 2, capped to 1, while the full 1000x800
        // asset gives 0.5.
        final float maxScaleFactor = Math.min(Math.max(Math.max(boundsWidth / initialViewport.width(), boundsHeight / initialViewport.height()), minScaleFactor), 1f);
        // The content is laid out at the asset's pixel size, and the scale limits above are
        // relative to that size.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));
        _scalingEnabled = minScaleFactor != 1f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScaleFactor, 1f, maxScaleFactor, true);
        _scrollView.setDoubletapEnabled(false);
        // Offsets the viewport origin by bounds times anchor times how far the maximum scale is
        // below 1: with maximum scale 0.5, anchor x 0.5 and bounds width 500, left 0 becomes 500 *
        // 0.5 * -0.5 = -125; at maximum scale 1 the origin is used unchanged. The int cast
        // truncates toward zero.
        _initialScrollX = (int)(initialViewport.left + boundsWidth * _overlay.anchorPoint.x * (maxScaleFactor - 1));
        _initialScrollY = (int)(initialViewport.top + boundsHeight * _overlay.anchorPoint.y * (maxScaleFactor - 1));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {

            public boolean onSingleTapConfirmed(final MotionEvent event) {
                boolean consume = true;
                // A tap on hidden content is consumed and enables the overlay; a tap on visible
                // content returns false and is not consumed.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                }
                else {
                    consume = false;
                }
                return consume;
            }

            public boolean onDoubleTap(final MotionEvent event) {
                boolean consume = false;
                // Only a visible overlay is disabled and the tap consumed; otherwise the event is
                // not handled.
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    consume = true;
                }
                return consume;
            }
        });
        // Each new overlay starts hidden, locked and at its initial scroll position.
        setOverlayEnabled(false);
    }

    private void setOverlayEnabled(final boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            // Zoom comes back only if the scale limits allow it.
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // Scale is reset and any running animation finished before scrolling, so the scroll
            // lands on the initial position at default scale.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    // Interface IOverlayView

    @Override
    public View getView() {
        // Returns the scroll view, not the content view, so callers place the whole pan container.
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Layer type and memory estimate are taken from the content view alone.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
