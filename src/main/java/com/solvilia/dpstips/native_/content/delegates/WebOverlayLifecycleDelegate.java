/*
 * Decides when a web overlay loads or unloads its web view, building on the auto-start support of
 * OverlayLifecycleDelegate. With auto-start on and zero delay, content loads as soon as the
 * overlay comes near or into view; otherwise it loads in onAutoStart, and onInView only marks the
 * content fully ready. Moving from view to near hides the soft keyboard and clears focus, and
 * going outside or past far unloads content and resets auto-start. As in the HTML asset delegate,
 * each load or unload is posted to the view's queue after cancelling any pending one.
 */
package com.solvilia.dpstips.native_.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.solvilia.dpstips.native_.content.overlays.OverlayLifecycleDelegate;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
    private final WebOverlayView _webOverlayView;
    /**
     * Kept beside the values passed to the base class because the overrides below test them
     * directly.
     */
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    
    private final Object _loadContentLock = new Object();
    
    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart,
                                int autoStartDelayMillis, Executor executor,
                                ActivityLifecycleService activity,
                                SignalFactory sFactory)
    {
        super(webOverlayView, shouldAutoStart, autoStartDelayMillis, executor, activity, sFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelayMillis;
        _shouldAutoStart = shouldAutoStart;
    }
    
    @Override
    public void onAutoStart()
    {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        // The start is tracked as automatic, and content is loaded only when auto-start was
        // configured.
        if (_shouldAutoStart)
        {
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart()
    {

        // Auto-start needs the overlay in view and focused, with no blocker other than the overlay
        // view itself; a set holding only _webOverlayView passes, while one holding any other
        // object fails.
        return _state == LifecycleState.IN_VIEW &&
               _isFocused &&
               (_visibilityBlockers.isEmpty() ||
               (_visibilityBlockers.size() == 1 &&
                _visibilityBlockers.contains(_webOverlayView)));
    }
    
    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        // With a delay or no auto-start nothing loads here; setting FULL notifies ready-to-display
        // handlers only if the ready state was different.
        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            loadContent();
        }
        else
        {
            setReadyState(ReadyState.FULL);
        }
    }
    
    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        // Captured before super.onNear overwrites _state.
        LifecycleState previousLifecycleState = _state;
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        // Only IN_VIEW ranks above NEAR, so this runs when the overlay moves from view to near.
        if (previousLifecycleState.ordinal() > LifecycleState.NEAR.ordinal())
        {
            // if going back down, hide the keyboard and drop focus
            // in case the webview has had focus
            InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }
        // Immediate auto-start preloads the content while it is near.
        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            loadContent();
        }
    }

    @Override
    public void onOutside()
    {
        LifecycleState previousLifecycleState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        // Only an overlay coming from FAR, NEAR or IN_VIEW unloads; a repeated onOutside, or one
        // after onExitFar, skips the unload but still resets auto-start.
        if (previousLifecycleState.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            unloadContent();
        }
        resetAutoStart();
    }
    
    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        // Unloads unconditionally, unlike onOutside.
        unloadContent();
        resetAutoStart();
    }
    
    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // Only immediate auto-start content at FAR or closer keeps its load and is marked for
        // reload; every other case unloads, including delayed auto-start overlays still in view.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
        {
            _webOverlayView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }

    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.loadContent();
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
            _webOverlayView.unloadContent();
        }
    };

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }
    
    private void postExclusively(Runnable runnable)
    {
        // Pending posts are removed and the new one posted under the lock, so only the latest load
        // or unload stays queued.
        synchronized(_loadContentLock)
        {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);  
        }
    }
    
    private void removeSupercededCallbacks()
    {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
