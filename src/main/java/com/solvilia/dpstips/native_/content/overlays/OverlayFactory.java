/*
 * Builds the on-screen view for each folio overlay model. contentForOverlay is the entry point: it
 * picks a view class by the overlay's runtime type and hands it the injected services it needs.
 * Image, hyperlink, button and multi-state overlays are routed through private helpers. Image
 * overlays may be layered into a crossfade of thumbnail, primary and viewport renderings, and
 * hyperlinks are rewritten as button overlays. Multi-state views receive this factory so they can
 * build their states through createStateView, and two helpers give package callers an audio
 * notification layout and builder.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.RendererFactory;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.AudioOverlay;
import com.solvilia.dpstips.native_.foliomodel.ButtonOverlay;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HyperlinkOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImageOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImagePanOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImageSequenceOverlay;
import com.solvilia.dpstips.native_.foliomodel.MultiStateOverlay;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OpenLinkAction;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.foliomodel.ScrollableFrameOverlay;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.foliomodel.WebviewOverlay;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.model.VideoOverlayViewModel;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.MediaUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps one instance per object graph. The injected fields below are filled by
 * OverlayFactory$$InjectAdapter after the no-argument constructor runs, so a factory created with
 * new outside the graph has all of them null.
 */
@Singleton
public class OverlayFactory
{
    /**
     * These services are shared by every view the factory builds. The fields stay package-private
     * because the inject adapter assigns them directly.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * Returns null when the overlay matches none of the branches, including a null overlay, since
     * instanceof is false for null, so callers must handle null. Branches are tested in order and
     * the first match wins, so if one overlay type extends another, the earlier check claims it.
     */
    public IOverlayView contentForOverlay(Context context,
                                          Article article,
                                          Overlay overlay,
                                          IOverlayDataStore overlayDataStore,
                                          Orientation orientation)
    {
        final IOverlayView overlayView;

        if (overlay instanceof ImageOverlay)
        {
            overlayView = contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            overlayView = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, overlayDataStore, orientation);
        }
        else if (overlay instanceof MultiStateOverlay)
        {
            overlayView = contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, overlayDataStore, orientation);
        }
        else if (overlay instanceof ButtonOverlay)
        {
            overlayView = contentForButtonOverlay(context, article, (ButtonOverlay)overlay, overlayDataStore, orientation);
        }
        else if (overlay instanceof WebviewOverlay)
        {
            overlayView = new WebOverlayView(context, article, (WebviewOverlay)overlay, overlayDataStore, _activityLifecycleService, _signalFactory);
        }
        else if (overlay instanceof VideoOverlay)
        {
            // The view model is looked up in the shared FolioViewModel by overlay and article. The
            // cast throws ClassCastException if the model stored for this VideoOverlay is of any
            // other type.
            VideoOverlayViewModel viewModel = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article);
            overlayView = new VideoOverlayView(context, article, viewModel, orientation, _bindingService, _activityLifecycleService, _signalFactory);
        }
        else if (overlay instanceof ScrollableFrameOverlay)
        {
            overlayView = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory);
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
            overlayView = new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
        }
        else if (overlay instanceof ImagePanOverlay)
        {
            overlayView = new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory);
        }
        else if (overlay instanceof AudioOverlay)
        {
            overlayView = new AudioOverlayView(context, article, (AudioOverlay)overlay, orientation, _bindingService, _executor,  _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _instantViewingUtils, _bitmapFactory, _bitmapUtils, _signalFactory);
        }
        else
        {
            overlayView = null;
        }

        return overlayView;
    }

    /**
     * Builds up to three ImageOverlayView layers for one asset: an optional thumbnail at
     * OVERLAY_BACKGROUND priority, the primary at OVERLAY priority, and, for PDF assets only, a
     * viewport layer at OVERLAY_VIEWPORT priority. Logs a warning and returns null when the chosen
     * orientation has no asset.
     */
    private IOverlayView contentForImageOverlay(Context context,
                                                Article article,
                                                ImageOverlay overlay,
                                                Orientation orientation)
    {
        Asset asset = null;
        Asset pdfThumbnailAsset = null;
        // Any orientation other than PORTRAIT takes the landscape asset and landscape thumbnail.
        if (orientation == Orientation.PORTRAIT)
        {
            asset = overlay.portraitAsset;
            pdfThumbnailAsset = overlay.portraitPdfThumbnail;
        }
        else
        {
            asset = overlay.landscapeAsset;
            pdfThumbnailAsset = overlay.landscapePdfThumbnail;
        }

        IOverlayView imageOverlayView = null;
        if (asset == null)
        {
            imageOverlayView = null;
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
        }
        else
        {
            // The last constructor argument of every layer is !isPdf, so it is false for all
            // layers of a PDF asset and true for all layers of a raster asset.
            boolean isPdf = asset instanceof PdfAsset;

            // Setup thumbnail content as lowest priority.
            ImageOverlayView thumbnailOverlayView = null;
            if (pdfThumbnailAsset != null)
            {
                // The renderer depends on isPdf: for a PDF it comes from the thumbnail asset,
                // otherwise from the main asset.
                thumbnailOverlayView = new ImageOverlayView(context,
                        article,
                        overlay,
                        pdfThumbnailAsset,
                        orientation,
                        isPdf ? _rendererFactory.rendererForAsset(article, pdfThumbnailAsset) : _rendererFactory.rendererForAsset(article, asset),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND,
                        _signalFactory,
                        !isPdf);
            }

            // Setup actual overlay as medium priority.
            imageOverlayView = new ImageOverlayView(context,
                    article,
                    overlay,
                    asset,
                    orientation,
                    isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false) : _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY,
                    _signalFactory,
                    !isPdf);

            // The primary and viewport PDF renderers are requested with the same arguments except
            // the last flag, which is false for the primary layer and true for this viewport
            // layer.
            ImageOverlayView viewportOverlayView = null;
            if (isPdf)
            {
                // Setup viewport content as hi-res (viewport only) priority. (PDF-only)
                viewportOverlayView = new ImageOverlayView(context,
                        article,
                        overlay,
                        asset,
                        orientation,
                        _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true),
                        LoadPriority.ContentType.OVERLAY_VIEWPORT,
                        _signalFactory,
                        !isPdf);
            }

            // A PDF always gets a viewport layer, so PDF overlays are always wrapped. A raster
            // overlay is wrapped only when it has a thumbnail; otherwise the plain primary view is
            // returned. Any missing layer is passed to the wrapper as null.
            if (viewportOverlayView != null || thumbnailOverlayView != null)
            {
                // Wrap crossfader view around all of our scaffolding if we have more than just a primary level of content.
                imageOverlayView = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailOverlayView, imageOverlayView, viewportOverlayView, _signalFactory, article, overlay, -1);
            }

            // This runs after wrapping, so the description lands on the outermost view, which is
            // the one returned.
            if (overlay.contentDescriptionForAutomation != null)
            {
                imageOverlayView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }

        return imageOverlayView;
    }

    /**
     * Returns null when the current orientation has no bounds, even if the other orientation does.
     * Otherwise the hyperlink becomes a ButtonOverlay with the same id whose click binding opens
     * the link, so it renders and reacts through the normal button path.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context context,
                                                         Article article,
                                                         HyperlinkOverlay overlay,
                                                         IOverlayDataStore overlayDataStore,
                                                         Orientation orientation)
    {
        ButtonOverlayView buttonOverlayView = null;

        Rect bounds = null;
        if (orientation == Orientation.PORTRAIT)
        {
            bounds = overlay.portraitBounds;
        }
        else
        {
            bounds = overlay.landscapeBounds;
        }

        if (bounds != null)
        {
            // Map the hyperlink data onto a button overlay whose click binding opens the link.
            ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
            buttonOverlay.portraitBounds = overlay.portraitBounds;
            buttonOverlay.landscapeBounds = overlay.landscapeBounds;
            buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

            // The uri, the navigation-confirmation setting and the open-in-application setting are
            // passed into OpenLinkAction unchanged, and the action fires on the CLICK event.
            OnEventOverlayBinding binder = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            binder.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);

            buttonOverlay.bindings.add(binder);
            if (overlay.upStateAssetUri != null)
            {
                // Both orientations share one RasterAsset sized from the current orientation's
                // bounds. For example, bounds with left 10, top 20, right 110 and bottom 60 give
                // Dimension(100, 40).
                buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            }

            if  (overlay.downStateAssetUri != null)
            {
                buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            }

            buttonOverlayView = contentForButtonOverlay(context, article, buttonOverlay, overlayDataStore, orientation);
            // This must run after the view is built, since the tracker belongs to the view. The
            // view is non-null here because contentForButtonOverlay always constructs one.
            buttonOverlayView.getTracker().setOwnTrackingEnabled(false); // Disable the button view's own tracking.
        }

        return buttonOverlayView;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context,
                                                      Article article,
                                                      ButtonOverlay overlay,
                                                      IOverlayDataStore overlayDataStore,
                                                      Orientation orientation)
    {
        ButtonOverlayView buttonOverlayView = new ButtonOverlayView(article, overlay, overlayDataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);

        return buttonOverlayView;
    }

    /**
     * Passing this gives the multi-state view access to the package-private createStateView hook
     * below. Each call builds a fresh PlaySlideshowTaskFactory for the new view.
     */
    private MultiStateOverlayView contentForContainerOverlay(Context context,
                                                             Article article,
                                                             MultiStateOverlay overlay,
                                                             IOverlayDataStore overlayDataStore,
                                                             Orientation orientation)
    {
        MultiStateOverlayView multiStateOverlayView = new MultiStateOverlayView(article, overlay, overlayDataStore, context, orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
        return multiStateOverlayView;
    }

    /**
     * A package-private hook for views that hold this factory. The StateView is also given this
     * factory, so it too can reach the factory's methods.
     */
    StateView createStateView(Context context,
                              Article article,
                              MultiStateOverlay.State state,
                              IOverlayDataStore overlayDataStore,
                              Orientation orientation,
                              OverlayTracker overlayTracker)
    {
        StateView stateView = new StateView(context, article, state, overlayDataStore, orientation, this, _folioViewUtils, _threadUtils, overlayTracker, _signalFactory);
        return stateView;
    }

    /**
     * The RemoteViews is built against the application context's package name, not the caller's,
     * so the layout resolves within this application's resources. A new instance is returned on
     * each call.
     */
    RemoteViews getViewForAudioNotification()
    {
        // Layout resource id of the audio notification.
        int layout = R.layout.notification_audio;
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), layout);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context context)
    {
        // Returns a new builder on each call, so settings made by one caller do not carry over to
        // the next.
        return new NotificationCompat.Builder(context);
    }
}
