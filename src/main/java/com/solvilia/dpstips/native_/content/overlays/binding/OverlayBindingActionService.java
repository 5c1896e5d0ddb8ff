package com.solvilia.dpstips.native_.content.overlays.binding;

import static com.solvilia.dpstips.native_.debug.log.DpsLogCategory.OVERLAYS;

import android.app.Activity;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.overlays.IOverlayView;
import com.solvilia.dpstips.native_.content.overlays.binding.IBindableOverlayView.Event;
import com.solvilia.dpstips.native_.content.overlays.binding.IBindableOverlayView.PropertyChange;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.BaseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.BindableOverlay;
import com.solvilia.dpstips.native_.foliomodel.IOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.MatchOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding.Type;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service that runs actions defined by OverlayBindings
 * in response to events.
 */
@Singleton
public class OverlayBindingActionService {

    @Inject ActivityLifecycleService _activityLifecycleService;

    private final OverlayActionTaskScheduler _taskScheduler;
    private Folio _currentFolio;
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
    /**
     * Views whose bindings name a target that is not registered yet, keyed by that target.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
    /**
     * Handlers that an overlay's bindings added to event signals, keyed by that overlay.
     */
    private Map<OverlayHashKey, List<Signal.Handler<Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<Event>>>();
    private Map<OverlayHashKey, List<Signal.Handler<PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<PropertyChange>>>();
    /**
     * Starts true so actions can be scheduled before any lifecycle signal arrives.
     */
    private boolean _isActivityInForeground = true;

    /**
     * A unique identifier for an overlay.
     */
    public static class OverlayHashKey {

        /**
         * Equality and hash depend only on this string. Keys built from different Article
         * instances with the same index and overlay id are therefore equal.
         */
        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof OverlayHashKey) && _key.equals(((OverlayHashKey) o)._key);
        }

        @Override
        public String toString() {
            return _key;
        }
    }

    /**
     * Injection must come first because the lifecycle signals are read from the injected field on
     * the next lines.
     */
    OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = taskScheduler;
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    /**
     * Sets the current active folio.
     *
     * @param folio the folio
     */
    public void setCurrentFolio(Folio folio) {
        // Compared by identity. Setting the same folio again keeps all state; any other folio,
        // including null, clears overlays, handlers and pending tasks.
        if (folio != _currentFolio) {
            _currentFolio = folio;
            this.reset();
        }
    }

    /**
     * Register an overlay with the binding service.
     *
     * @param article the article
     * @param overlay the overlay
     * @param overlayView the android overlay view
     */
    public void registerOverlay(Article article, Overlay overlay, View overlayView) {
        if (overlayView instanceof IOverlayView) {
            // Handle registration of binding on overlay to self
            OverlayHashKey hash = new OverlayHashKey(article, overlay);
            // A second registration under the same key is ignored, so hookup runs once per key
            // until the overlay is unregistered.
            if (!_overlays.containsKey(hash)) {
                IOverlayView iOverlayView = (IOverlayView) overlayView;
                DpsLog.d(OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(hash, (IOverlayView) overlayView);
                // Null id: hook up the bindings this overlay defines, then satisfy bindings that
                // were waiting for it.
                hookupListeners(article, iOverlayView, null);

                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView) overlayView).registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
            DpsLog.w(OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Unregister an overlay from the binding service
     * @param article the article
     * @param overlay the overlay
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d(OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey hash = new OverlayHashKey(article, overlay);
        // Returns null when the key was never registered. removeListeners then does nothing,
        // because instanceof is false for null.
        IOverlayView iOverlayView = _overlays.remove(hash);
        removeListeners(iOverlayView);
        if (iOverlayView != null) {
            for (Set<IOverlayView> pending : _pendingHookups.values()) {
                pending.remove(iOverlayView);
            }
            requeueOwnersOf(article, hash);
        }
        // The handlers its bindings put on other overlays go with it.
        List<Signal.Handler<Event>> eventHandlers = _eventHandlers.remove(hash);
        List<Signal.Handler<PropertyChange>> changeHandlers = _changeHandlers.remove(hash);
        for (IOverlayView target : _overlays.values()) {
            if (target instanceof IBindableOverlayView && eventHandlers != null) {
                for (Signal.Handler<Event> handler : eventHandlers) {
                    ((IBindableOverlayView) target).getEventSignal().remove(handler);
                }
            }
            if (target instanceof IBindableOverlayView && changeHandlers != null) {
                for (Signal.Handler<PropertyChange> handler : changeHandlers) {
                    ((IBindableOverlayView) target).getPropertyChangeSignal().remove(handler);
                }
            }
        }
        if (iOverlayView != null && iOverlayView instanceof IBindableOverlayView) {
            ((IBindableOverlayView) iOverlayView).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Reset the binding service, removing all overlays and pending actions.
     */
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Queued actions are cancelled before the overlays they refer to are dropped.
        _taskScheduler.cancelAll();
        for (IOverlayView iOverlayView : _overlays.values()) {
            removeListeners(iOverlayView);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    public synchronized View getOverlayById(Article article, String id) {
        OverlayHashKey hash = new OverlayHashKey(article, id);
        IOverlayView ret = _overlays.get(hash);
        // Null when nothing is registered under the key or the registered object is not a View.
        return (ret instanceof View) ? (View) ret : null;
    }

    public void cancelEventTasksForOverlay(Article article, Type eventType, String id) {
        // Cancels only tasks of the given event type for this overlay.
        _taskScheduler.cancelTasksByIdAndEventType(OverlayBindingActionService.makeId(article, id), eventType);
    }

    private void scheduleAction(BaseOverlayAction action, IOverlayView overlayView, Article article, Overlay overlay, Type eventType) {
        // Uses the same lock as the pause and resume handlers, so the foreground check and the
        // scheduling cannot interleave with the cancelAll on pause. No task is queued after a
        // pause has cancelled everything.
        synchronized (_taskScheduler) {
            if (!_isActivityInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
            } else {
                String id = overlay.id;
                Runnable task = OverlayActionTasks.createTaskForAction(action, overlayView, id, eventType, this);
                // When no task is produced for the action, nothing is scheduled and tasks already
                // queued are left alone.
                if (task != null) {
                    String hash = makeId(article, id);
                    // Drops tasks already queued under this overlay's id before adding the new
                    // one.
                    _taskScheduler.cancelTasksById(hash);
                    _taskScheduler.schedule(task, hash, eventType);
                }
            }
        }
    }

    private void requeueOwnersOf(Article article, OverlayHashKey targetHash) {
        for (Map.Entry<OverlayHashKey, IOverlayView> entry : _overlays.entrySet()) {
            Overlay data = entry.getValue().getData();
            if (!(data instanceof BindableOverlay) || ((BindableOverlay) data).bindings == null
                    || !entry.getKey().equals(new OverlayHashKey(article, data))) {
                continue;
            }
            for (IOverlayBinding binding : ((BindableOverlay) data).bindings) {
                String target = (binding instanceof MatchOverlayBinding) ? ((MatchOverlayBinding) binding).target
                    : (binding instanceof OnEventOverlayBinding) ? ((OnEventOverlayBinding) binding).target : null;
                if (target != null && targetHash.equals(new OverlayHashKey(article, target))) {
                    addPendingHookup(article, target, entry.getValue());
                }
            }
        }
    }

    private void removeListeners(IOverlayView target) {
        if (target instanceof IBindableOverlayView) {
            IBindableOverlayView i = (IBindableOverlayView) target;
            // Clears every handler on both signals of this view.
            i.getEventSignal().removeAll();
            i.getPropertyChangeSignal().removeAll();
        }
    }

    private void registerEventHandler(final Article article, String id, Signal.Handler<Event> handler) {
        OverlayHashKey hash = new OverlayHashKey(article, id);
        List<Signal.Handler<Event>> eventHandlers = _eventHandlers.get(hash);
        if (eventHandlers == null) {
            eventHandlers = new ArrayList<Signal.Handler<Event>>();
            _eventHandlers.put(hash, eventHandlers);
        }
        eventHandlers.add(handler);
    }

    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<PropertyChange> handler) {
        OverlayHashKey hash = new OverlayHashKey(article, overlay);
        List<Signal.Handler<PropertyChange>> handlers = _changeHandlers.get(hash);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<PropertyChange>>();
            _changeHandlers.put(hash, handlers);
        }
        handlers.add(handler);
    }

    private void addPendingHookup(Article article, String id, IOverlayView overlayView) {
        OverlayHashKey hash = new OverlayHashKey(article, id);
        Set<IOverlayView> pendingHookups = _pendingHookups.get(hash);
        if (pendingHookups == null) {
            pendingHookups = new HashSet<IOverlayView>();
            _pendingHookups.put(hash, pendingHookups);
        }
        // A set, so the same view queued twice for one target is hooked up only once when the
        // target arrives.
        pendingHookups.add(overlayView);
    }

    /**
     * Finds all event handlers and property change handlers that
     * are targeted at the {@code id} and hooks them up.
     * <p>
     * If {@code id} is null, will generate signal handlers from all
     * bindings that target /this/ overlay and plugs them in.  Does
     * /not/ attempt to hook up other bindings in the article that may
     * be targeted at us; they should be performing their own hookup if
     * the corresponding overlay does not exist.
     * </p>
     * <p>
     * Otherwise, will generate signal handlers for all bindings
     * that map to the overlay |id|.  Thus, when a new overlay is
     * created, this should be called with |id| set to the id of
     * the overlay to try to satisfy outstanding bindings.
     * </p>
     *
     * @param article the current article
     * @param iOverlayView the overlay view
     * @param id the overlay id, or null if the overlay was just created.
     */
    private void hookupListeners(Article article, IOverlayView iOverlayView, String id) {

        // First, hook up bindings from this overlay.  Whether or not this
        // overlay is a target of bindings has no bearing on whether we create
        // listeners for bindings that we define.
        Overlay overlay = iOverlayView.getData();

        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindableOverlay = (BindableOverlay) overlay;
            if (bindableOverlay.bindings != null) {
                for (IOverlayBinding binding : bindableOverlay.bindings) {
                    processBinding(article, binding, iOverlayView, id);
                }
            }
        }

        // Check if there are any pending hookups waiting for this overlay
        // and process them.
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, overlay.id));
        if (pendingHookups != null) {
            for (IOverlayView item : pendingHookups) {
                hookupListeners(article, item, overlay.id);
            }
        }
    }

    private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView iOverlayView, String id) {
        if (binding instanceof MatchOverlayBinding) {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;

            // Only process the binding if the listener hasn't been hooked up or
            // if we are processing a request for the binding target id.
            if ((id == null) || id.equals(matchBinding.target)) {
                IOverlayView targetOverlayView = (null == matchBinding.target)
                    ? iOverlayView
                    : _overlays.get(new OverlayHashKey(article, matchBinding.target));
                if (targetOverlayView != null) {
                    // If either side cannot bind, the binding is dropped and not queued as
                    // pending.
                    if (!(targetOverlayView instanceof IBindableOverlayView) || !(iOverlayView instanceof IBindableOverlayView)) {
                        return;
                    }
                    final IBindableOverlayView targetBindable = (IBindableOverlayView) targetOverlayView;
                    final IBindableOverlayView hookupView = (IBindableOverlayView)iOverlayView;
                    Signal.Handler<PropertyChange> handlePropertyChange = new Signal.Handler<PropertyChange>() {
                        @Override
                        public void onDispatch(PropertyChange event) {
                            if (matchBinding.attributeToMatch.equals(event.name)) {
                                // A null expected value is logged as an error, and handleMatch is
                                // not called for it.
                                if (null == matchBinding.valueToMatch) {
                                    DpsLog.e(OVERLAYS, "Null match binding value to match");
                                } else {
                                    boolean isMatch = matchBinding.valueToMatch.equals(event.value);
                                    hookupView.handleMatch(matchBinding, isMatch);
                                }
                            }
                        }
                    };
                    // Recorded under the binding owner's key, so unregistering the owner takes it off
                    // the target.
                    registerChangeHandler(article, iOverlayView.getData(), handlePropertyChange);
                    targetBindable.getPropertyChangeSignal().add(handlePropertyChange);
                } else {
                    // The target is not registered yet. The binding's owner waits under the
                    // target's key until the target registers.
                    addPendingHookup(article, matchBinding.target, iOverlayView);
                }
            }
        } else if (binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            final String target = eventBinding.target;
            if ((id == null) || id.equals(target)) {
                IOverlayView targetOverlayView = (null == target) ? iOverlayView : _overlays.get(new OverlayHashKey(article, target));
                if (null != targetOverlayView) {
                    addEventHandler(article, targetOverlayView, iOverlayView, eventBinding);
                } else {
                    addPendingHookup(article, target, iOverlayView);
                }
            }
        }
    }

    /**
     * Add an eventHandler to the specified overlay.
     *
     * @param article the article
     * @param targetOverlayView the overlay that should have the event handler
     * @param hookupView the view that the binding is defined on
     * @param eventBinding the binding
     */
    private void addEventHandler(final Article article, final IOverlayView targetOverlayView, final IOverlayView hookupView, final OnEventOverlayBinding eventBinding) {
        if (targetOverlayView instanceof IBindableOverlayView) {
            final IBindableOverlayView bindableOverlayView = (IBindableOverlayView) targetOverlayView;
            Signal.Handler<Event> handleEvent = new Signal.Handler<Event>() {
                @Override
                public void onDispatch(Event event) {
                    Overlay overlay = hookupView.getData();
                    // Every handler on the target sees every event, so each one filters by its
                    // binding's event type.
                    if (eventBinding.type == event.type) {
                        // The action runs against the overlay that defines the binding, and is
                        // keyed by its id, not by the target's.
                        OverlayBindingActionService.this.scheduleAction(eventBinding.action, hookupView, article, overlay, event.type);
                    }
                }
            };
            bindableOverlayView.getEventSignal().add(handleEvent);
            registerEventHandler(article, hookupView.getData().id, handleEvent);
        }
    }

    /**
     * Builds the string key shared by OverlayHashKey and the task scheduler, so cancelling by id
     * matches what scheduleAction queued. Example: overlay "btn1" in an article with index 3 gives
     * "btn1@3". A null id becomes "null@3" through string concatenation.
     */
    static String makeId(Article article, String id) {
        return id + "@" + article.getIndex();
    }

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            // Only FolioActivity matters. Pausing cancels all queued actions and blocks new ones
            // until resume.
            if (data instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    _isActivityInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            if (data instanceof FolioActivity) {
                // Destroying the activity drops all overlays, handlers and pending work.
                OverlayBindingActionService.this.reset();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            if (data instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    _isActivityInForeground = true;
                }
            }
        }
    };
}
