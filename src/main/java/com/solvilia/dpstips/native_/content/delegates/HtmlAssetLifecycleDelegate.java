/*
 * Drives loading and unloading of an HTML asset view from lifecycle changes. Coming near or into
 * view loads it, and going outside or past the far boundary unloads it. Losing focus either marks
 * a forced reload or unloads. Each load or unload is posted to the view's message queue rather
 * than run directly, and posting cancels any request still pending, so only the latest one takes
 * effect.
 */
package com.solvilia.dpstips.native_.content.delegates;

import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
    private final HtmlAssetView _htmlAssetView;
    
    private final Object _loadContentLock = new Object();
    
    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory sFactory)
    {
        super(htmlAssetView, contentType, sFactory);
        _htmlAssetView = htmlAssetView;
    }
    
    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }
    
    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        // FAR is not overridden, so moving from NEAR to FAR leaves loaded content in place.
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }
    
    @Override
    public void onOutside()
    {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }
    
    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }
    
    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // Ordinals run EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW, so FAR, NEAR and IN_VIEW keep the
        // content and mark it for reload, while OUTSIDE and EXIT_FAR unload it.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            _htmlAssetView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }
    
    /**
     * Held in fields so removeCallbacks can find pending posts by the same instance.
     */
    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.loadContent();
        }
    };

    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }
    
    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.unloadContent();
        }
    };

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }
    
    private void postExclusively(Runnable runnable)
    {
        // The lock makes removal and posting one step, so concurrent callers cannot leave both a
        // load and an unload queued. Example: onNear then onOutside before the queue runs leaves
        // only the unload.
        synchronized(_loadContentLock)
        {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);  
        }
    }
    
    private void removeSupercededCallbacks()
    {
        // Both runnables are removed, including one matching the runnable about to be posted, so
        // the same request is never queued twice.
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
