/*
 * Supplies the Dagger 1 application graph with the objects that have no @Inject constructor of
 * their own. The MainApplication passed to the constructor is the root: it is returned as Context,
 * Application and MainApplication, and the resources, connectivity service and object graph are
 * all taken from it. Interface bindings route DownloadManager to StackDownloadManager and
 * AuthenticationProvider to EntitlementService, so callers depend on the interface while the graph
 * builds the concrete class. With complete = false, dependencies not provided here may come from
 * other modules or @Inject constructors, and library = true keeps Dagger from rejecting bindings
 * no listed entry point uses.
 */
package com.solvilia.dpstips.native_;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayStartTracker;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.analytics.overlays.VideoOverlayTracker;
import com.solvilia.dpstips.native_.auth.AuthenticationFragment;
import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.content.AssetView;
import com.solvilia.dpstips.native_.content.CrossfadeView;
import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.content.overlays.AnimatorSetFactory;
import com.solvilia.dpstips.native_.content.overlays.BackgroundAudioService;
import com.solvilia.dpstips.native_.content.overlays.CrossfadeOverlayView;
import com.solvilia.dpstips.native_.content.overlays.CustomVideoControls;
import com.solvilia.dpstips.native_.content.overlays.CustomVideoView;
import com.solvilia.dpstips.native_.content.overlays.FullscreenVideoActivity;
import com.solvilia.dpstips.native_.content.overlays.ImageOverlayView;
import com.solvilia.dpstips.native_.content.overlays.ImagePanOverlayView;
import com.solvilia.dpstips.native_.content.overlays.ImageSequenceOverlayView;
import com.solvilia.dpstips.native_.content.overlays.ScrollableFrameOverlayView;
import com.solvilia.dpstips.native_.content.overlays.SlideshowAnimator;
import com.solvilia.dpstips.native_.content.overlays.VideoOverlayView;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayActionTasks;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.folioview.controller.ArticleContentViewController;
import com.solvilia.dpstips.native_.folioview.controller.ArticleViewController;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewController;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.model.VideoOverlayViewModel;
import com.solvilia.dpstips.native_.folioview.toc.TocListAdapter;
import com.solvilia.dpstips.native_.folioview.toc.TocListItemView;
import com.solvilia.dpstips.native_.folioview.toc.TocListView;
import com.solvilia.dpstips.native_.folioview.view.ArticleInfoView;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.jsapi.JsApiMediator;
import com.solvilia.dpstips.native_.jsapi.LibraryApiMediator;
import com.solvilia.dpstips.native_.jsapi.ReadingApiMediator;
import com.solvilia.dpstips.native_.library.CoverGridView;
import com.solvilia.dpstips.native_.library.CoverView;
import com.solvilia.dpstips.native_.library.EntitlementBannerView;
import com.solvilia.dpstips.native_.library.HtmlLibraryView;
import com.solvilia.dpstips.native_.library.model.LibraryViewModel;
import com.solvilia.dpstips.native_.library.operation.ArticleParse;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.BaseSectionDownload;
import com.solvilia.dpstips.native_.library.operation.DownloadManager;
import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioParse;
import com.solvilia.dpstips.native_.library.operation.FolioPurchase;
import com.solvilia.dpstips.native_.library.operation.FolioUpdate;
import com.solvilia.dpstips.native_.library.operation.GetFolioInfo;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.library.operation.LoadPreview;
import com.solvilia.dpstips.native_.library.operation.PartDownload;
import com.solvilia.dpstips.native_.library.operation.RegisterReceipt;
import com.solvilia.dpstips.native_.library.operation.SectionDownload;
import com.solvilia.dpstips.native_.library.operation.SectionUpdate;
import com.solvilia.dpstips.native_.library.operation.SignIn;
import com.solvilia.dpstips.native_.library.operation.SignOut;
import com.solvilia.dpstips.native_.library.operation.StackDownloadManager;
import com.solvilia.dpstips.native_.library.operation.Subscribe;
import com.solvilia.dpstips.native_.library.operation.ViewFolio;
import com.solvilia.dpstips.native_.library.settings.SettingsFragment;
import com.solvilia.dpstips.native_.library.settings.StorageSelectorFragment;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.OtherFolioPart;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.model.Subscription;
import com.solvilia.dpstips.native_.pdf.MuPdfLibrary;
import com.solvilia.dpstips.native_.persistence.UpgradeHelper;
import com.solvilia.dpstips.native_.placeholder.SdcardBrowserActivity;
import com.solvilia.dpstips.native_.signal.collection.SignalingArrayList;
import com.solvilia.dpstips.native_.signal.collection.SignalingHashMap;
import com.solvilia.dpstips.native_.utils.ConnectivityBroadcastReceiver;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.StorageLocation;
import com.solvilia.dpstips.native_.webview.DpsWebViewClient;
import com.solvilia.dpstips.native_.webview.DpsWebViewGestureListener;
import com.solvilia.dpstips.native_.webview.DpsWebViewJavascriptInterface;
import com.solvilia.dpstips.native_.webview.InAppBrowserFragment;
import com.solvilia.dpstips.native_.webview.JavascriptEventToViewerGesture;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * The application's Dagger module. It names every class that is injected from the graph, the classes with static
 * injections, and provides what has no @Inject constructor.
 */
@Module(
    injects = {
        HtmlLibraryFragment.class,
        LibraryActivity.class,
        NativeLibraryFragment.class,
        OverlayStartTracker.class,
        OverlayTracker.class,
        VideoOverlayTracker.class,
        AuthenticationFragment.class,
        AssetView.class,
        CrossfadeView.class,
        HtmlAssetView.class,
        MediaPlaybackManager.class,
        MemoryManager.class,
        BackgroundAudioService.class,
        CrossfadeOverlayView.class,
        CustomVideoControls.class,
        CustomVideoView.class,
        FullscreenVideoActivity.class,
        ImageOverlayView.class,
        ImagePanOverlayView.class,
        ImageSequenceOverlayView.class,
        ScrollableFrameOverlayView.class,
        VideoOverlayView.class,
        OverlayActionTasks.class,
        OverlayActionTasks.ParallelActionTask.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        SlideshowAnimator.class,
        TrackerService.class,
        OverlayBindingActionService.class,
        WebOverlayView.class,
        FolioActivity.class,
        ArticleContentViewController.class,
        ArticleViewController.class,
        FolioViewController.class,
        VideoOverlayViewModel.class,
        TocListAdapter.class,
        TocListItemView.class,
        TocListView.class,
        ArticleInfoView.class,
        ScrollView2D.class,
        BitmapFactory.class,
        JsApiMediator.class,
        LibraryApiMediator.class,
        ReadingApiMediator.class,
        CoverGridView.class,
        CoverView.class,
        EntitlementBannerView.class,
        HtmlLibraryView.class,
        LibraryViewModel.class,
        ArticleParse.class,
        FolioArchive.class,
        FolioDownload.class,
        FolioParse.class,
        FolioPurchase.class,
        FolioUpdate.class,
        GetFolioInfo.class,
        LibraryUpdate.class,
        LoadPreview.class,
        PartDownload.class,
        RegisterReceipt.class,
        SectionDownload.class,
        SectionUpdate.class,
        SignIn.class,
        SignOut.class,
        StackDownloadManager.class,
        Subscribe.class,
        ViewFolio.class,
        SettingsFragment.class,
        StorageSelectorFragment.class,
        Article.class,
        Folio.class,
        OtherFolioPart.class,
        Section.class,
        Subscription.class,
        UpgradeHelper.class,
        SdcardBrowserActivity.class,
        ConnectivityBroadcastReceiver.class,
        ExternalIntentHandler.class,
        StorageLocation.class,
        DpsWebViewClient.class,
        DpsWebViewGestureListener.class,
        DpsWebViewJavascriptInterface.class,
        InAppBrowserFragment.class,
        JavascriptEventToViewerGesture.class
    },
    staticInjections = {
        ARApp.class,
        BaseFolioDownload.class,
        BaseSectionDownload.class,
        FolioArchive.class,
        OtherFolioPart.class,
        SignalingArrayList.class,
        SignalingHashMap.class,
        BitmapFactory.class,
        FolioViewUtils.class,
        MuPdfLibrary.class,
        Folio.class,
        Article.class,
        Section.class,
        Subscription.class
    },
    complete = false,
    library = true
)
public class ApplicationModule {

    // The single application instance behind every Context-style binding and every system lookup
    // below; it stays fixed for the life of the graph.
    private final MainApplication _application;

    // Takes the application before the graph is built; nothing is checked here, so a null would
    // only fail later, inside the providers that call methods on it.
    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    // Unscoped, but each call returns the same application, so every class asking for a Context
    // gets the application context rather than an activity.
    @Provides
    Context provideContext() {
        return _application;
    }

    @Provides
    Application provideApplication() {
        return _application;
    }

    // Lets classes reach MainApplication-specific methods without casting a Context themselves.
    @Provides
    MainApplication provideMainApplication() {
        return _application;
    }

    // Looked up on each injection, so the result follows whatever resources the application
    // reports at that moment.
    @Provides
    Resources provideResources() {
        return _application.getResources();
    }

    // Asks the application for the connectivity system service on every injection and casts the
    // result, since getSystemService returns Object.
    @Provides
    ConnectivityManager provideConnectivityManager() {
        return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Read from the application each time ObjectGraph is injected, not captured when the module is
    // constructed, so injected classes get the graph the application holds at that moment.
    @Provides
    ObjectGraph provideObjectGraph() {
        return _application.getApplicationGraph();
    }

    // Singleton-scoped, so every injected class shares one executor with a single worker thread;
    // scheduled tasks from all users run one after another, and a long task delays the rest.
    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutorService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    // Unscoped: each injection point receives its own new factory.
    @Provides
    AnimatorSetFactory provideAnimatorSetFactory() {
        return new AnimatorSetFactory();
    }

    // The graph builds or looks up the StackDownloadManager, and the singleton scope caches it for
    // the DownloadManager binding. Code injecting StackDownloadManager directly gets the same
    // object only if that class is scoped as a singleton itself.
    @Provides @Singleton
    DownloadManager provideDownloadManager(StackDownloadManager stackDownloadManager) {
        return stackDownloadManager;
    }

    // Unscoped delegation: the provider returns whatever the EntitlementService binding yields, so
    // its lifetime follows that binding.
    @Provides
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        return entitlementService;
    }

    @Provides @Singleton
    ImageLoader provideImageLoader() {
        // getInstance returns the library's process-wide loader, so this provider and any other
        // caller in the process share one instance and one configuration.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Initializes only when nothing has configured the loader yet, so a configuration applied
        // earlier elsewhere in the process is left in place.
        if (!imageLoader.isInited()) {
            // The default configuration is built from the application context, so the loader keeps
            // no reference to a short-lived activity.
            imageLoader.init(ImageLoaderConfiguration.createDefault(_application));
        }
        // Also scoped as a singleton, so the check above runs at most once per graph.
        return imageLoader;
    }
}
