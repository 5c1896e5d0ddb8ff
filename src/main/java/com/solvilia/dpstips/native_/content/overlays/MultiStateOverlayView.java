package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayStartTracker;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.IScalableContent;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.binding.IBindableOverlayView;
import com.solvilia.dpstips.native_.content.overlays.binding.IOverlayActionTarget;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.ChangeStateOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.IOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.MatchOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.MultiStateOverlay;
import com.solvilia.dpstips.native_.foliomodel.NextStateOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.PauseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.PlaySlideshowOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.ResetOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.SetPropertyOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StartOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StopOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.UiUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-state overlay (slideshows and containers): one StateView per state, stacked, with only the
 * current state visible. States change on actions (change state, next/previous state, play
 * slideshow, set property "state", reset to the default state; start plays a slideshow, pause and
 * stop end one), on swipes when the overlay has a swipe behaviour, and
 * on match bindings targeting its "state". Changes crossfade through SlideshowAnimator.
 *
 * Binding contract: every change dispatches a PropertyChange named "state" whose value is the id of
 * the new state, so MatchOverlayBindings with attributeToMatch "state" can select buttons. The
 * view dispatches CLICK on a single tap, DOUBLECLICK on a double tap and ENTERVIEW when it comes
 * into view while focused.
 *
 * State changes run on the UI thread; actions arrive on action threads and are posted there.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget,
        ITrackableOverlay, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /** Name of the property dispatched on state changes and accepted by SetProperty/match bindings. */
    public static final String STATE_PROPERTY = "state";

    /** Minimum finger travel, in pixels, that counts as a swipe. */
    private static final int SWIPE_MIN_DISTANCE = 40;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final Orientation _orientation;
    private final ThreadUtils _threadUtils;
    private final SignalFactory _signalFactory;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final List<StateView> _stateViews = new ArrayList<>();
    private final int _initialStateIndex;
    private final boolean _swipeHorizontal;
    private final boolean _swipeVertical;
    private final boolean _swipeReversed;
    private final Object _animationLock = new Object();
    /** Key of the visibility blocker that keeps the current state hidden until triggered. */
    private final Object _hiddenUntilTriggeredBlocker = new Object();
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    private int _currentStateIndex;
    private boolean _triggered;
    private SlideshowAnimator _animator = null;
    /** Completion of the running crossfade; run by hand when the crossfade is cancelled. */
    private Runnable _animatorFinish = null;
    private PlaySlideshowTask _slideshowTask = null;
    private float _scalingFactor = 1.0f;
    private final Rect _viewPositionRect = new Rect();
    private float _downX;
    private float _downY;
    private boolean _swipeHandled;

    /**
     * Keeps the view's own ready state in line with the current state's, so the page waits for the
     * visible state.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            updateReadyState();
        }
    };

    public MultiStateOverlayView(final Article article,
                                 final MultiStateOverlay overlay,
                                 final IOverlayDataStore overlayDataStore,
                                 final Context context,
                                 final Orientation orientation,
                                 final OverlayFactory overlayFactory,
                                 final ActivityLifecycleService activityLifecycleService,
                                 final PlaySlideshowTaskFactory playSlideshowTaskFactory,
                                 final SignalFactory signalFactory,
                                 final ThreadUtils threadUtils,
                                 final OverlayBindingActionService bindingService) {
        super(context);
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _threadUtils = threadUtils;
        _signalFactory = signalFactory;
        _playSlideshowTaskFactory = playSlideshowTaskFactory;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        switch (_overlay.swipeBehavior) {
            case HORIZONTAL:
            case HORIZONTAL_REVERSE:
                _swipeHorizontal = true;
                _swipeVertical = false;
                break;
            case VERTICAL:
            case VERTICAL_REVERSE:
                _swipeHorizontal = false;
                _swipeVertical = true;
                break;
            default:
                _swipeHorizontal = false;
                _swipeVertical = false;
                break;
        }
        _swipeReversed = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;

        // One StateView per state, in the order the states were declared. Every state starts
        // hidden behind this view's blocker; the current one is revealed below.
        int defaultIndex = 0;
        int index = 0;
        for (final MultiStateOverlay.State state : _overlay.states.values()) {
            final StateView stateView = overlayFactory.createStateView(context, article, state, overlayDataStore, orientation, _tracker);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            _stateViews.add(stateView);
            addView(stateView);
            if (state == _overlay.defaultState) {
                defaultIndex = index;
            }
            index++;
        }
        _initialStateIndex = defaultIndex;

        // Restore the state shown when this overlay was last unloaded.
        int startIndex = _initialStateIndex;
        boolean triggered = !_overlay.hiddenUntilTriggered;
        final Object stored = overlayDataStore.retrieveDataForOverlay(_overlay);
        if (stored instanceof SavedState) {
            final SavedState savedState = (SavedState) stored;
            final int savedIndex = indexOfState(savedState.stateId);
            if (savedIndex >= 0) {
                startIndex = savedIndex;
            }
            triggered = triggered || savedState.triggered;
        }
        _currentStateIndex = startIndex;
        _triggered = triggered;

        if (!_stateViews.isEmpty()) {
            final StateView current = _stateViews.get(_currentStateIndex);
            if (!_triggered) {
                current.getLifecycleDelegate().addVisibilityBlocker(_hiddenUntilTriggeredBlocker);
            }
            current.getLifecycleDelegate().removeVisibilityBlocker(this);
        }

        // Auto-start here means "entered view while focused", which raises ENTERVIEW for bindings.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, true, 0, null, activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                updateStateLifecycles();
                _tracker.trackView();
                // Posted, so overlays of the page that register after this one still learn the
                // current state (buttons bound to it show selected).
                _threadUtils.postOnUiThread(_dispatchStateRunnable, 0, true);
            }

            @Override
            public void onNear(final int subPriority, final WindowLocation location) {
                super.onNear(subPriority, location);
                updateStateLifecycles();
            }

            @Override
            public void onFar(final int subPriority, final WindowLocation location) {
                super.onFar(subPriority, location);
                stopSlideshow();
                updateStateLifecycles();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stopSlideshow();
                _tracker.trackStop();
                updateStateLifecycles();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stopSlideshow();
                _tracker.trackStop();
                overlayDataStore.storeDataForOverlay(_overlay, new SavedState(getCurrentStateName(), _triggered));
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                final StateView current = getCurrentStateView();
                if (current != null) {
                    current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                _tracker.trackStop();
                for (final StateView stateView : _stateViews) {
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }

            @Override
            public void onAutoStart() {
                // May run on an executor thread; events are raised on the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                    }
                });
            }
        };

        _gestureListener = createGestureListener();
    }

    //***********************************************************************************************
    // States
    //***********************************************************************************************

    private int indexOfState(final String stateId) {
        if (stateId != null) {
            for (int i = 0; i < _stateViews.size(); i++) {
                if (stateId.equals(_stateViews.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private StateView getCurrentStateView() {
        return _stateViews.isEmpty() ? null : _stateViews.get(_currentStateIndex);
    }

    /**
     * @return the id of the state shown, or null for an overlay without states
     */
    public String getCurrentStateName() {
        final StateView current = getCurrentStateView();
        return current != null ? current.getName() : null;
    }

    /**
     * Index of the state one step away, or -1 when the end is reached and the overlay does not
     * wrap (or the caller asked to stop there).
     */
    private int getNextStateIndex(final int fromIndex, final boolean forward, final boolean stopAtEnd) {
        final int count = _stateViews.size();
        if (count == 0) {
            return -1;
        }
        int next = forward ? fromIndex + 1 : fromIndex - 1;
        if (next >= count || next < 0) {
            if (stopAtEnd || !_overlay.circularViewEnabled) {
                return -1;
            }
            next = (next + count) % count;
        }
        return next;
    }

    /**
     * Shows the state at newIndex. Must run on the UI thread.
     *
     * @param durationMs crossfade duration; 0 or less switches at once
     * @param onDone run once the new state is fully shown (or at once when nothing changes)
     */
    void changeState(final int newIndex, final int durationMs, final Runnable onDone) {
        if (newIndex < 0 || newIndex >= _stateViews.size()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        revealIfHidden();

        if (newIndex == _currentStateIndex) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        // A running crossfade is finished first; its fade-out view is blocked by the cancel.
        finishRunningAnimation();

        final StateView fromView = _stateViews.get(_currentStateIndex);
        final StateView toView = _stateViews.get(newIndex);
        _currentStateIndex = newIndex;
        DpsLog.d(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id, fromView.getName(), toView.getName());

        fromView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        if (_lifecycleDelegate.isFocused()) {
            toView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }
        // The new state goes on top, so it covers the old one while fading in.
        bringChildToFront(toView);
        updateStateLifecycles();
        dispatchStateChange();

        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                fromView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                fromView.resetToInitialState();
                updateReadyState();
                if (onDone != null) {
                    onDone.run();
                }
            }
        };

        if (durationMs > 0 && isShown()) {
            final SlideshowAnimator animator = new SlideshowAnimator(this, toView, fromView, durationMs, _signalFactory, _animationLock);
            animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                @Override
                public void onDispatch(StateView stateView) {
                    if (_animator == animator) {
                        _animator = null;
                        _animatorFinish = null;
                    }
                    finish.run();
                }
            });
            _animator = animator;
            _animatorFinish = finish;
            animator.start();
        } else {
            toView.setAlpha(1f);
            toView.getLifecycleDelegate().removeVisibilityBlocker(this);
            fromView.getLifecycleDelegate().addVisibilityBlocker(this);
            finish.run();
        }
    }

    /**
     * Moves one state forward or back. Returns false when there is no such state.
     */
    boolean goToNextState(final boolean forward, final boolean stopAtEnd, final int durationMs, final Runnable onDone) {
        final int next = getNextStateIndex(_currentStateIndex, forward, stopAtEnd);
        if (next < 0) {
            revealIfHidden();
            if (onDone != null) {
                onDone.run();
            }
            return false;
        }
        changeState(next, durationMs, onDone);
        return true;
    }

    /**
     * A cancelled crossfade does not report its end, so its completion is run here.
     */
    private void finishRunningAnimation() {
        if (_animator != null) {
            final Runnable finish = _animatorFinish;
            _animator.cancel();
            _animator = null;
            _animatorFinish = null;
            if (finish != null) {
                finish.run();
            }
        }
    }

    private void revealIfHidden() {
        if (!_triggered) {
            _triggered = true;
            final StateView current = getCurrentStateView();
            if (current != null) {
                current.getLifecycleDelegate().removeVisibilityBlocker(_hiddenUntilTriggeredBlocker);
            }
        }
    }

    /**
     * Back to the default state at once, hidden again when the overlay is hidden until triggered.
     */
    private void resetToInitialState() {
        stopSlideshow();
        finishRunningAnimation();
        changeState(_initialStateIndex, 0, null);
        for (final StateView stateView : _stateViews) {
            stateView.resetToInitialState();
        }
        if (_overlay.hiddenUntilTriggered && _triggered) {
            _triggered = false;
            final StateView current = getCurrentStateView();
            if (current != null) {
                current.getLifecycleDelegate().addVisibilityBlocker(_hiddenUntilTriggeredBlocker);
            }
        }
    }

    /**
     * The current state follows this view's lifecycle; the others are kept near while it is in view
     * so that a change can show them without waiting.
     */
    private void updateStateLifecycles() {
        final IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        WindowLocation location = _lifecycleDelegate.getWindowLocation();
        for (int i = 0; i < _stateViews.size(); i++) {
            final StateView stateView = _stateViews.get(i);
            final IContentLifecycle lifecycle = stateView.getLifecycleDelegate();
            lifecycle.addReadyToDisplayHandler(_stateReadyHandler);
            final boolean isCurrent = i == _currentStateIndex;
            switch (state) {
                case IN_VIEW:
                    if (isCurrent) {
                        lifecycle.onInView();
                    } else {
                        lifecycle.onNear(1, WindowLocation.NEAR_RIGHT);
                    }
                    break;
                case NEAR:
                    lifecycle.onNear(isCurrent ? 0 : 1, location != null ? location : WindowLocation.NEAR_RIGHT);
                    break;
                case FAR:
                    lifecycle.onFar(isCurrent ? 0 : 1, location != null ? location : WindowLocation.FAR_RIGHT);
                    break;
                case OUTSIDE:
                    lifecycle.onOutside();
                    break;
                case EXIT_FAR:
                    lifecycle.onExitFar();
                    break;
            }
        }
        // Children a state builds on its first lifecycle call have not seen an earlier focus.
        final StateView current = getCurrentStateView();
        if (current != null && _lifecycleDelegate.isFocused() && state != IContentLifecycle.LifecycleState.EXIT_FAR) {
            current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }
        updateReadyState();
    }

    private void updateReadyState() {
        final StateView current = getCurrentStateView();
        if (current == null) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            _lifecycleDelegate.setReadyState(current.getLifecycleDelegate().getReadyState());
        }
    }

    private final Runnable _dispatchStateRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchStateChange();
        }
    };

    private void dispatchStateChange() {
        final PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        change.value = getCurrentStateName();
        _propertyChangeSignal.dispatch(change);
    }

    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        final Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    private boolean hasOwnEventBinding(final OnEventOverlayBinding.Type type) {
        for (final IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type) {
                return true;
            }
        }
        return false;
    }

    //***********************************************************************************************
    // Slideshow
    //***********************************************************************************************

    private void startSlideshow(final PlaySlideshowOverlayAction action, final ExecutionDelegate delegate, final boolean autoStarted) {
        if (_slideshowTask != null) {
            if (action.toggle) {
                // A toggle on a running slideshow stops it; the toggle action itself is done.
                stopSlideshow();
                delegate.done();
                return;
            }
            stopSlideshow();
        }
        if (_stateViews.size() < 2) {
            revealIfHidden();
            delegate.done();
            return;
        }
        revealIfHidden();
        _tracker.trackStart(autoStarted);
        _slideshowTask = _playSlideshowTaskFactory.createTask(this, action, delegate, _threadUtils);
        _slideshowTask.start();
    }

    /**
     * Stops a running slideshow. Its action is reported as cancelled.
     */
    void stopSlideshow() {
        if (_slideshowTask != null) {
            final PlaySlideshowTask task = _slideshowTask;
            _slideshowTask = null;
            task.cancel();
        }
    }

    private void onSlideshowFinished(final PlaySlideshowTask task) {
        if (_slideshowTask == task) {
            _slideshowTask = null;
        }
    }

    /**
     * Makes the task that plays a slideshow for a PlaySlideshowOverlayAction.
     */
    public static class PlaySlideshowTaskFactory {
        public PlaySlideshowTaskFactory() {
        }

        PlaySlideshowTask createTask(final MultiStateOverlayView view, final PlaySlideshowOverlayAction action,
                                     final ExecutionDelegate delegate, final ThreadUtils threadUtils) {
            return new PlaySlideshowTask(view, action, delegate, threadUtils);
        }
    }

    /**
     * Advances the overlay one state every delayInMs on the UI thread. It runs loopCount passes
     * through the states (a negative count runs until stopped); with stopAtEnd it stops on the last
     * state, otherwise it goes on to the first state and then ends. The action is done when the
     * slideshow ends and cancelled when something stops it first.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ExecutionDelegate _delegate;
        private final ThreadUtils _threadUtils;
        private final int _transitionDuration;
        private int _stepsLeft;
        private boolean _finished = false;

        PlaySlideshowTask(final MultiStateOverlayView view, final PlaySlideshowOverlayAction action,
                          final ExecutionDelegate delegate, final ThreadUtils threadUtils) {
            _view = view;
            _action = action;
            _delegate = delegate;
            _threadUtils = threadUtils;
            _transitionDuration = action.stateTransitionDurationInMs > 0
                    ? action.stateTransitionDurationInMs : view._overlay.stateTransitionDuration;
            final int stateCount = view._stateViews.size();
            // Position of the current state counted in the playing direction.
            final int position = action.reverseDirection ? stateCount - 1 - view._currentStateIndex : view._currentStateIndex;
            final int passes = Math.max(action.loopCount, 1);
            if (action.loopCount < 0) {
                _stepsLeft = -1;
            } else if (action.stopAtEnd) {
                // Ends on the last state of the last pass; from the last state a pass goes round
                // once more.
                final int toLast = (passes - 1) * stateCount + (stateCount - 1 - position);
                _stepsLeft = toLast > 0 ? toLast : stateCount;
            } else {
                // Each pass comes back round to the first state.
                _stepsLeft = passes * stateCount - position;
            }
        }

        void start() {
            _threadUtils.postOnUiThread(this, Math.max(_action.delayInMs, 0), true);
        }

        @Override
        public void run() {
            if (_finished) {
                return;
            }
            if (_stepsLeft == 0) {
                finish(true);
                return;
            }
            if (_stepsLeft > 0) {
                _stepsLeft--;
            }
            final boolean forward = !_action.reverseDirection;
            int next = _view.getNextStateIndex(_view._currentStateIndex, forward, false);
            if (next < 0) {
                // A slideshow always wraps while it plays, even on an overlay that doesn't on swipe.
                next = forward ? 0 : _view._stateViews.size() - 1;
            }
            _view.changeState(next, _transitionDuration, new Runnable() {
                @Override
                public void run() {
                    if (!_finished) {
                        if (_stepsLeft == 0) {
                            finish(true);
                        } else {
                            _threadUtils.postOnUiThread(PlaySlideshowTask.this, Math.max(_action.delayInMs, 0), true);
                        }
                    }
                }
            });
        }

        void cancel() {
            if (!_finished) {
                _threadUtils.removeUiThreadRunnable(this);
                finish(false);
            }
        }

        private void finish(final boolean completed) {
            _finished = true;
            _view.onSlideshowFinished(this);
            if (completed) {
                _delegate.done();
            } else {
                _delegate.cancel();
            }
        }
    }

    //***********************************************************************************************
    // IOverlayActionTarget
    //***********************************************************************************************

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType) {
        // ENTERVIEW is raised by the overlay itself, so what it triggers counts as auto-started.
        final boolean autoStarted = eventType == OnEventOverlayBinding.Type.ENTERVIEW;
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Runnable done = new Runnable() {
                    @Override
                    public void run() {
                        delegate.done();
                    }
                };
                if (action instanceof ChangeStateOverlayAction) {
                    stopSlideshow();
                    final int index = indexOfState(((ChangeStateOverlayAction) action).state);
                    if (index < 0) {
                        DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
                    } else {
                        _tracker.trackStart(autoStarted);
                    }
                    changeState(index, _overlay.stateTransitionDuration, done);
                } else if (action instanceof NextStateOverlayAction) {
                    stopSlideshow();
                    final NextStateOverlayAction nextAction = (NextStateOverlayAction) action;
                    _tracker.trackStart(autoStarted);
                    goToNextState(nextAction.isForwardDirection, nextAction.stopAtEnd, _overlay.stateTransitionDuration, done);
                } else if (action instanceof PlaySlideshowOverlayAction) {
                    startSlideshow((PlaySlideshowOverlayAction) action, delegate, autoStarted);
                } else if (action instanceof StartOverlayAction) {
                    final PlaySlideshowOverlayAction playAction = new PlaySlideshowOverlayAction();
                    playAction.stopAtEnd = ((StartOverlayAction) action).stopAtEnd;
                    playAction.loopCount = action.loopCount;
                    startSlideshow(playAction, delegate, autoStarted);
                } else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
                    // Stops a playing slideshow where it is (slideshow buttons stop the autoplay).
                    stopSlideshow();
                    delegate.done();
                } else if (action instanceof ResetOverlayAction) {
                    resetToInitialState();
                    _tracker.trackStop();
                    delegate.done();
                } else if (action instanceof SetPropertyOverlayAction) {
                    final SetPropertyOverlayAction setAction = (SetPropertyOverlayAction) action;
                    if (STATE_PROPERTY.equals(setAction.propertyName)) {
                        stopSlideshow();
                        changeState(indexOfState(setAction.propertyValue), _overlay.stateTransitionDuration, done);
                    } else {
                        DpsLog.w(DpsLogCategory.MSO, "MSO %s ignores property %s", _overlay.id, setAction.propertyName);
                        delegate.done();
                    }
                } else {
                    DpsLog.d(DpsLogCategory.MSO, "MSO %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
                    delegate.done();
                }
            }
        });
    }

    //***********************************************************************************************
    // IBindableOverlayView
    //***********************************************************************************************

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService bindingActionService) {
        for (final StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(bindingActionService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService bindingActionService) {
        for (final StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(bindingActionService);
        }
    }

    /**
     * A match binding that sets "state" switches to valueToSetIfMatch or valueToSetIfNoMatch.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding matchOverlayBinding, final boolean isMatch) {
        if (STATE_PROPERTY.equals(matchOverlayBinding.attributeToSet)) {
            final String stateId = isMatch ? matchOverlayBinding.valueToSetIfMatch : matchOverlayBinding.valueToSetIfNoMatch;
            if (stateId != null) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeState(indexOfState(stateId), _overlay.stateTransitionDuration, null);
                    }
                });
            }
        }
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    //***********************************************************************************************
    // Gestures
    //***********************************************************************************************

    private OnGestureListener.SimpleOnGestureListener createGestureListener() {
        return new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent event) {
                _downX = event.getRawX();
                _downY = event.getRawY();
                _swipeHandled = false;
                return _swipeHorizontal || _swipeVertical;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D distance) {
                // Movement along the swipe axis belongs to this overlay while there is a state to
                // go to in that direction; the rest is left to the scrollers around it. The
                // distance is the scroll distance: positive x when the finger moves left.
                if (!(_swipeHorizontal || _swipeVertical) || !_triggered
                        || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return null;
                }
                final int along = _swipeHorizontal ? distance.x : distance.y;
                if (along == 0) {
                    return null;
                }
                boolean forward = along > 0;
                if (_swipeReversed) {
                    forward = !forward;
                }
                if (getNextStateIndex(_currentStateIndex, forward, false) < 0) {
                    return null;
                }
                final OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.delta.set(_swipeHorizontal ? distance.x : 0, _swipeVertical ? distance.y : 0);
                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D distance, final OnGestureListener.Vector2D max,
                                                       final OnGestureListener.ScrollDescriptor descriptor) {
                // The swipe is decided when the finger lifts; the movement is only held back from
                // the scrollers around this overlay.
                final OnGestureListener.Vector2D used = new OnGestureListener.Vector2D(_swipeHorizontal ? distance.x : 0, _swipeVertical ? distance.y : 0);
                if (descriptor != null) {
                    descriptor.consumed.set(used.x, used.y);
                }
                return used;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                return handleSwipe(e2.getRawX() - _downX, e2.getRawY() - _downY);
            }

            @Override
            public boolean onUp(final MotionEvent event) {
                return handleSwipe(event.getRawX() - _downX, event.getRawY() - _downY);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                return hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK);
            }

            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
                return hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
            }
        };
    }

    /**
     * A finger move of at least SWIPE_MIN_DISTANCE along the swipe axis changes the state: moving
     * left (or up) shows the next state, unless the behaviour is reversed. Handled once per
     * gesture.
     */
    private boolean handleSwipe(final float dx, final float dy) {
        if (_swipeHandled || !_triggered || !(_swipeHorizontal || _swipeVertical)
                || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return false;
        }
        final float distance = _swipeHorizontal ? dx : dy;
        final float crossDistance = _swipeHorizontal ? dy : dx;
        if (Math.abs(distance) < SWIPE_MIN_DISTANCE || Math.abs(distance) < Math.abs(crossDistance)) {
            return false;
        }
        _swipeHandled = true;
        boolean forward = distance < 0;
        if (_swipeReversed) {
            forward = !forward;
        }
        stopSlideshow();
        _tracker.trackStart(false);
        goToNextState(forward, false, _overlay.stateTransitionDuration, null);
        return true;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    //***********************************************************************************************
    // IOverlayView / IContent
    //***********************************************************************************************

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        boolean isValid = false;
        for (final StateView stateView : _stateViews) {
            isValid = stateView.setLayerType(layerType) || isValid;
        }
        return isValid;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = 0;
        for (final StateView stateView : _stateViews) {
            estimate += stateView.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    //***********************************************************************************************
    // IScalableContent
    //***********************************************************************************************

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect visibleViewport, final boolean applyImmediately) {
        _scalingFactor = scalingFactor;
        final Rect childViewport = getChildViewport(visibleViewport);
        for (final StateView stateView : _stateViews) {
            stateView.setScalingFactor(anchorScalingFactor, scalingFactor, childViewport, applyImmediately);
        }
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(final Rect visibleViewport, final boolean applyImmediately) {
        final Rect childViewport = getChildViewport(visibleViewport);
        for (final StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(childViewport, applyImmediately);
        }
    }

    /**
     * The states sit at this view's origin, so their viewport is the given one made relative to
     * this view.
     */
    private Rect getChildViewport(final Rect visibleViewport) {
        if (visibleViewport == null) {
            return null;
        }
        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
        final Rect childViewport = new Rect();
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, visibleViewport, childViewport);
        return childViewport;
    }

    //***********************************************************************************************
    // ViewGroup
    //***********************************************************************************************

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Rect bounds = _orientation == Orientation.PORTRAIT ? _overlay.portraitBounds : _overlay.landscapeBounds;
        final int desiredWidth = bounds != null ? Math.round(bounds.width() * _scalingFactor) : 0;
        final int desiredHeight = bounds != null ? Math.round(bounds.height() * _scalingFactor) : 0;
        final int width = resolveSize(desiredWidth, widthMeasureSpec);
        final int height = resolveSize(desiredHeight, heightMeasureSpec);
        for (final StateView stateView : _stateViews) {
            stateView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (final StateView stateView : _stateViews) {
            if (stateView.getVisibility() != GONE) {
                stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
            }
        }
    }

    /**
     * What is kept in the overlay data store while the overlay is unloaded.
     */
    private static final class SavedState {
        final String stateId;
        final boolean triggered;

        SavedState(final String stateId, final boolean triggered) {
            this.stateId = stateId;
            this.triggered = triggered;
        }
    }
}
