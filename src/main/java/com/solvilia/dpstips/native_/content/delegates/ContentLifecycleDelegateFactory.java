/*
 * Stateless singleton factory that builds the two kinds of lifecycle delegate by passing its
 * arguments straight to their package-private constructors, so code outside this package can
 * obtain them. Each call returns a new delegate.
 */
package com.solvilia.dpstips.native_.content.delegates;

import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory
{

    @Inject
    public ContentLifecycleDelegateFactory()
    { }
    
    /**
     * The view serves both as the delegate's IContent and as the queue that its load and unload
     * requests are posted to.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView view,
                                                                       LoadPriority.ContentType contentType,
                                                                       SignalFactory sFactory)
    {
        return new HtmlAssetLifecycleDelegate(view, contentType, sFactory);
    }
    
    /**
     * autoStartDelay is in milliseconds; with shouldAutoStart set, a value of 0 makes the delegate
     * load content as soon as it comes near or into view.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView view, 
                                                                         boolean shouldAutoStart,
                                                                         int autoStartDelay,
                                                                         Executor executor,
                                                                         ActivityLifecycleService activity,
                                                                         SignalFactory sFactory)
    {
        return new WebOverlayLifecycleDelegate(view, shouldAutoStart, autoStartDelay, executor, activity, sFactory);
    }
}
