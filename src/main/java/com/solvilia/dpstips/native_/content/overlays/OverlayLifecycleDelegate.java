package com.solvilia.dpstips.native_.content.overlays;

import android.app.Activity;

import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * Manages the lifecycle of an overlay view. */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
    /**
     * Null when constructed without a binding service; every register and unregister call is then
     * skipped.
     */
    private OverlayBindingActionService _bindingService;

    final private boolean _autoStart;
    final private int _autoStartDelay;
    /**
     * Non-null while an auto-start is pending, or after one has fired and could not be cancelled.
     * Only one starter exists at a time.
     */
    private DelayedStarter _starter;
    private Executor _executor;

    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;


    /**
     * Full ctor.
     * @param autoStart Start the overlay when it comes into view on its own.
     * @param autoStartDelay Prevents overlay from being auto-started if it immediately gets
     *     removed from view.
     * @param executor The threading context for auto-start.  This param can be null in which case
     *     an auto-start without delay will be called without being threaded.
     */
    public OverlayLifecycleDelegate(IOverlayView content,
                                    OverlayBindingActionService bindingService,
                                    boolean autoStart,
                                    int autoStartDelay,
                                    Executor executor,
                                    ActivityLifecycleService activityLifecycleService,
                                    SignalFactory signalFactory)
    {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;

        if(activityLifecycleService != null)
        {
            _activityLifecycleService = activityLifecycleService;

            // Pausing the folio activity cancels any pending auto-start. Pauses of other
            // activities are ignored.
            _activityPausedHandler = new Signal.Handler<Activity>()
            {
                @Override
                public void onDispatch(Activity activity)
                {
                    if(activity instanceof FolioActivity)
                    {
                        cancelAutoStart();
                    }
                }
            };

            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
        else
        {
            // Both final fields must be assigned on every path, so they are set to null here.
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    /**
     * Ctor without a binding service.
     * @param autoStart Start the overlay when it comes into view on its own.
     * @param autoStartDelay Prevents overlay from being auto-started if it immediately gets
     *     removed from view.
     * @param executor The threading context for auto-start.  This param can be null in which case
     *     an auto-start without delay will be called un-threaded.
     */
    public OverlayLifecycleDelegate(IOverlayView content,
                                    boolean autoStart,
                                    int autoStartDelay,
                                    Executor executor,
                                    ActivityLifecycleService activityLifecycleService,
                                    SignalFactory signalFactory)
    {
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    /**
     * Ctor without auto-start.
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
    {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }


    @Override
    public void onInView()
    {
        // Registration runs on every onInView, onNear and onFar, so the binding service can see
        // the same overlay more than once. Only onExitFar unregisters it.
        registerWithBindingService();

        super.onInView();
        // Placed after super.onInView() because autoStart() proceeds only when _state is IN_VIEW.
        autoStart();
    }


    /** Called by the auto-start process. */
    public void onAutoStart()
    {
        //entry point for sub-classes to do something a little after in view.
    }



    /**
     * Manually start the overlay.
     */
    public void manuallyStart()
    {
        if ( _state != IContentLifecycle.LifecycleState.IN_VIEW )
        {
            DpsLog.e(DpsLogCategory.OVERLAYS,
                     "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                      _content.getClass().getSimpleName(), _state );
            return;
        }

        // This only stops the auto-start. If onAutoStart() is already running or has finished, the
        // starter is kept so no further auto-start occurs.
        cancelAutoStart();
    }


    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        registerWithBindingService();

        super.onNear(subPriority, location);

        cancelAutoStart();
    }


    @Override public void onFar(int subPriority, WindowLocation location)
    {
        registerWithBindingService();

        super.onFar(subPriority, location);

        cancelAutoStart();
    }


    @Override
    public void onExitFar()
    {
        super.onExitFar();

        cancelAutoStart();

        //Because we are leaving the FAR window, we need to unregister with the bindings service.
        unregisterWithBindingService();

        if(_activityLifecycleService != null)
        {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }


    /**
     * Called when the row gets focus.
     */
    @Override
    public void onFocus()
    {
        super.onFocus();
        autoStart();
    }


    /**
     * Called when the row loses focus.
     */
    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        // A reset, not a cancel: the starter is dropped even if it already fired, so regaining
        // focus can auto-start again.
        resetAutoStart();
    }


    @Override
    public boolean removeVisibilityBlocker(Object visibilityBlocker)
    {
        boolean result = super.removeVisibilityBlocker( visibilityBlocker );
        // Removing the last blocker can satisfy canAutoStart(). autoStart() does nothing if a
        // starter is already pending.
        autoStart();
        return result;
    }


    /**
     * Determines if the overlay can auto-start.
     **/
    protected boolean canAutoStart()
    {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused &&
               _visibilityBlockers.isEmpty();
    }


    /**
     * Kicks off the auto-start process.
     */
    private void autoStart()
    {
        // Requiring _starter == null keeps a second starter from being queued while one is pending
        // or has already fired.
        if(_autoStart && _starter == null && canAutoStart())
        {
            //If no auto-start delay has been set.
            if(_autoStartDelay <= 0)
            {
                _starter = new DelayedStarter(0);
                if(_executor != null)
                {
                    _executor.execute(_starter);
                }
                else
                {
                    // With no executor, onAutoStart() runs synchronously inside the onInView,
                    // onFocus or removeVisibilityBlocker call that triggered it.
                    _starter.run();
                }
            }
            else
            {
                _starter = new DelayedStarter(_autoStartDelay);
                // A positive delay needs an executor. _executor is used here without a null check.
                _executor.execute(_starter);
            }
        }
    }


    /**
     * Resets the auto-start.  After a reset, the auto-start should be able to be auto-started
     * again.
     */
    protected void resetAutoStart()
    {
        if(_starter != null)
        {
            _starter.cancel();
            _starter = null;
        }
    }


    /**
     * Cancel auto-start.  After cancel, the auto-start should not occur again.
     */
    private void cancelAutoStart()
    {
        if(_starter != null)
        {
            //Only get rid of the starter if it really was cancelled, otherwise
            //  the starter has already left the building.
            if(_starter.cancel() == true)
            {
                _starter = null;
            }
        }
    }


    /**
     * Register the overlay with the binding service.
     */
    private void registerWithBindingService()
    {
        if(_bindingService != null)
        {
            // The constructors accept only an IOverlayView as content, which is what this cast
            // relies on.
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();

            _bindingService.registerOverlay( article, overlay, _content.getView() );
        }
    }


    /**
     * Unregister the overlay with the binding service.
     */
    private void unregisterWithBindingService()
    {
        if(_bindingService != null)
        {
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();

            _bindingService.unregisterOverlay( article, overlay );
        }
    }


    /**
     * Helper class for tracking and executing on auto-start
     */
    private class DelayedStarter implements Runnable
    {
        /**
         * These fields are read and written only inside this starter's synchronized methods.
         */
        private boolean _canceled;
        private boolean _hasStarted;
        private int _delay;


        /**
         * Constructor
         * @param delay The number of milliseconds to delay before calling onAutoStart()
         */
        public DelayedStarter(int delay)
        {
            _canceled = false;
            _hasStarted = false;
            _delay = delay;
        }


        /**
         * Waits for the delay, then calls onAutoStart() if not cancelled and still in view and focused.
         */
        @Override
        public synchronized void run()
        {
            if(_delay > 0)
            {
                try
                {
                    // wait() releases the monitor, so cancel() can acquire it and wake this thread
                    // early. An interrupt or early wakeup goes straight to the checks below
                    // without waiting out the rest of the delay.
                    this.wait(_delay);
                }
                catch (InterruptedException ex)
                {
                }
            }

            // State and focus are checked again because they may have changed during the wait.
            // Visibility blockers are not checked here.
            if(_canceled == false && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
            {
                // onAutoStart() runs while this monitor is held, so a concurrent cancel() blocks
                // until it returns and then reports false.
                _hasStarted = true;
                onAutoStart();
            }
        }


        /**
         * Cancel this delayed starter
         * @return True if the starter is guaranteed to not call onAutoStart()
         */
        public synchronized boolean cancel()
        {
            _canceled = true;
            //Let anyone waiting in the run() call know that the starter was cancelled.
            this.notifyAll();
            return !_hasStarted;
        }
    }
}
