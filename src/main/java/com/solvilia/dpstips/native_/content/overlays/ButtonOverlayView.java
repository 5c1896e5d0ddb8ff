/*
 * Shows an overlay button whose normal and down images, picked for the view's orientation, are
 * combined into a StateListDrawable keyed on the pressed state. An anonymous lifecycle delegate
 * drives memory use: onNear and onInView start asynchronous rendering of each state asset, while
 * onFar, onOutside and onExitFar cancel rendering and release the bitmaps, and onExitFar also
 * saves the pressed flag to the overlay data store. Touches reach the button through the gesture
 * listener returned by getOnGestureListener, not onTouchEvent. A press that no long press, scroll,
 * scale or double tap has claimed dispatches a CLICK event on the event signal. Match bindings set
 * the pressed state from any thread through handleMatch, and such buttons stay pressed after the
 * finger lifts.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayStartTracker;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.AbstractRenderer;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.RendererFactory;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.binding.IBindableOverlayView;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.ButtonOverlay;
import com.solvilia.dpstips.native_.foliomodel.IOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.MatchOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent,
        IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Chosen once in the constructor from the landscape or portrait pair; a null asset means there
     * is no down state, and allBitmapsAreLoaded treats it as already satisfied.
     */
    private final Asset _downStateAsset;
    private final ButtonOverlay _overlay;
    private final Asset _upStateAsset;
    private final OverlayBindingActionService _bindingService;
    private final ThreadUtils _threadUtils;
    private final Article _article;

    private AbstractRenderer _downStateRenderer;
    /**
     * Non-null while a render has been started and not yet cleared by unloadAssets, so loadAssets
     * never starts a second render for the same state.
     */
    private ListenableFuture<RefCountedBitmap> _downStateFuture;
    /**
     * Reference-counted bitmap kept only while the lifecycle is at NEAR or closer; unloadAssets
     * releases and nulls it, and a bitmap arriving after the state has fallen below NEAR is
     * released at once instead of stored.
     */
    private RefCountedBitmap _downStateBitmap;
    private AbstractRenderer _upStateRenderer;
    private ListenableFuture<RefCountedBitmap> _upStateFuture;
    private RefCountedBitmap _upStateBitmap;

    private Orientation _orientation;
    /**
     * Mirror of the pressed state kept by setPressed, so onWindowFocusChanged can put it back
     * after the superclass changes it.
     */
    private boolean _pressed;
    /**
     * Set once a gesture is claimed by a long press, scroll, scale, double tap or an already
     * dispatched click; onUp dispatches CLICK only while it is false.
     */
    private boolean _gestureHandled;
    /**
     * True when any binding is a MatchOverlayBinding; onUp and onSingleTapUp then leave the
     * pressed state alone, so the look follows handleMatch instead of the finger.
     */
    private final boolean _hasMatchBinding;
    /**
     * Pressed state captured in onDown, used to restore the look when the gesture turns into a
     * scroll, scale or double tap, and to skip start and stop tracking for a button that was
     * already pressed.
     */
    private boolean _isPressedBeforeOnDown;

    private ContentLifecycleDelegate _lifecycleDelegate;

    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    /**
     * Set when both bitmaps arrive while the view has no handler; onAttachedToWindow then builds
     * the drawable, and compareAndSet lets only one caller act on the request.
     */
    private AtomicBoolean _updateDrawableOnAttach;
    private OnGestureListener.SimpleOnGestureListener _gestureListener;
    private final OverlayTracker _tracker;

    /**
     * Estimated bytes for both state bitmaps at their asset sizes, computed once and reported by
     * getMemoryEstimate for NEAR and IN_VIEW.
     */
    private final int _memoryEstimate;

    /**
     * Setup order matters: gesture listener first, then the state assets and renderers for the
     * given orientation, then the saved pressed state, and last the lifecycle delegate that
     * loadAssets and unloadAssets depend on.
     */
    ButtonOverlayView(final Article article, final ButtonOverlay overlay, final IOverlayDataStore overlayDataStore, final Context context, final Orientation orientation,
            final OverlayBindingActionService bindingService, final RendererFactory rendererFactory, final SignalFactory signalFactory, final ThreadUtils threadUtils,
            final BitmapUtils bitmapUtils) {
        super(context);
        _downStateRenderer = null;
        _downStateFuture = null;
        _downStateBitmap = null;
        _upStateRenderer = null;
        _upStateFuture = null;
        _upStateBitmap = null;
        _updateDrawableOnAttach = new AtomicBoolean(false);
        _gestureListener = null;
        _isPressedBeforeOnDown = false;
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (_overlay.contentDescriptionForAutomation != null) {
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Scanning stops at the first match binding; a null bindings list leaves the flag false.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (final IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }

        _hasMatchBinding = hasMatchBinding;

        // Transparent background, FIT_XY and zero padding make the state bitmap fill the view
        // bounds exactly, stretching it if the aspect ratio differs.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // Renderers exist only for assets that exist; a missing asset leaves its renderer, future
        // and bitmap null for the life of the view.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // A pressed state saved by an earlier view for the same overlay is applied, so a toggled
        // button looks the same when it comes back.
        restoreFromDataStore(overlayDataStore);

        // Loading runs after the superclass handles the transition and unloading runs before it,
        // so loadAssets reads the delegate's load priority after the superclass has handled the
        // move.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);

                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();

                loadAssets();

                // Every transition into view records one view with the tracker.
                _tracker.trackView();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                unloadAssets();

                super.onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();

                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();

                // The pressed flag is saved only on leaving the far range, and a view later built
                // for the same overlay and store reads it back in its constructor.
                storeIntoDataStore(overlayDataStore);

                super.onExitFar();
            }
        };

        restoreFromDataStore(overlayDataStore);

        // Each present asset adds bitmapUtils' estimate for its width and height, and an absent
        // asset adds nothing, so a button with only a normal image counts one bitmap.
        int assetMemory = 0;
        if (_upStateAsset != null) {
            assetMemory += bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height);
        }

        if (_downStateAsset != null) {
            assetMemory += bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height);
        }

        _memoryEstimate = assetMemory;
    }

    /**
     * onDown presses the button and records its earlier state. onUp releases it unless a match
     * binding is present, dispatches CLICK unless the gesture was claimed, and stops tracking.
     * Scrolls and double taps restore the earlier look and claim the gesture so no click follows.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");

                // Tracking starts only when this touch made the button pressed, so a match-bound
                // button that is already selected adds no start and stop pair.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);

                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }

                return true;
            }

            @Override
            public void onLongPress(final MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");

                _gestureHandled = true;
            }

            @Override
            public boolean onUp(final MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                // Match-bound buttons stay pressed after release; their state is left to
                // handleMatch.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                // A plain tap reaches here unclaimed and dispatches CLICK once; after onLongPress
                // the flag is already true, so releasing a long press dispatches nothing.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D movement) {
                // Movement means a drag, not a tap: the look reverts to the state before onDown
                // and the click is suppressed.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");

                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;

                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * A pinch cancels the press in the same way as a scroll; returning false tells
     * ScaleGestureDetector not to go on with the scale gesture, so onScale and onScaleEnd do
     * nothing.
     */
    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;

        return false;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
    }

    /**
     * If both bitmaps are already held, the view is marked FULL at once. Otherwise each renderer's
     * priority is updated from the delegate, and a render starts only where no future exists, so
     * repeated onNear and onInView calls just reprioritise renders already running.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * The callback stores the bitmap in the slot whose renderer produced it, found by identity.
     * Once allBitmapsAreLoaded is true, the drawable is rebuilt through post, or deferred to
     * onAttachedToWindow when the view has no handler yet.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap value) {
                // A result that arrives after the lifecycle has dropped below NEAR is released at
                // once instead of stored.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    value.release();
                } else {
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = value;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = value;
                    }

                    if (allBitmapsAreLoaded()) {
                        if (getHandler() != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // CancellationException failures, as caused by unloadAssets, are not logged. After
                // a failure that state's bitmap stays null and its future stays set, so loadAssets
                // does not retry until unloadAssets clears it.
                if (!(throwable instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, throwable, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // compareAndSet clears the flag as it reads it, so a deferred update runs once even if the
        // view is attached again.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * Example: with a normal asset and no down asset, this turns true as soon as _upStateBitmap is
     * set.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null);
    }

    /**
     * StateListDrawable uses the first entry whose states match, and the empty state set matches
     * everything. The pressed entry must therefore be added before the normal one, or the down
     * image would never show. Without a down bitmap, the normal image shows in every state.
     */
    private void updateDrawable() {
        final StateListDrawable stateDrawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            stateDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            stateDrawable.addState(new int[] {}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }

        setImageDrawable(stateDrawable);

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * The drawable is cleared first so the view no longer draws the bitmaps before they are
     * released. Every field is null-checked and nulled, so a second call releases nothing new; it
     * only calls cancel on the renderers again.
     */
    private void unloadAssets() {
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Always returns false to signal that no layer was set.
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Bitmap memory is reported for NEAR and IN_VIEW, where the state bitmaps are loaded. Every
     * other state reports 0.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        int memory = 0;
        switch (lifecycleState) {
        case NEAR:
        case IN_VIEW:
            memory = _memoryEstimate;
            break;
        default:
            break;
        }
        return memory;
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    /**
     * Returning false leaves raw touches unconsumed; the press behaviour comes entirely from the
     * gesture listener.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return false;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(final IOverlayDataStore overlayDataStore) {
        overlayDataStore.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Only a Boolean entry is applied; null or any other type leaves the pressed state unchanged.
     */
    private void restoreFromDataStore(final IOverlayDataStore overlayDataStore) {
        final Object retrieved = overlayDataStore.retrieveDataForOverlay(getData());
        if (retrieved instanceof Boolean) {
            setPressed((Boolean) retrieved);
        }
    }

    @Override
    public void handleMatch(final MatchOverlayBinding binding, final boolean isMatch) {
        // Only the "selected" attribute is handled, and the button is pressed when the value
        // matches.
        if (binding.attributeToSet.equals("selected")) {
            // handleMatch may be called off the main thread, so the change goes through
            // postSetPressed.
            postSetPressed(isMatch);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * The event carries its type and this view as the source, for listeners of the event signal.
     */
    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        final Event event = new Event();
        event.type = type;
        event.view = this;

        _eventSignal.dispatch(event);
    }

    /**
     * Both binding-registration methods do nothing for this view.
     */
    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService bindingActionService) {

    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService bindingActionService) {

    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // View clears the pressed state when the window loses focus, and that goes through the
        // overridden setPressed, which also overwrites _pressed. The value is therefore saved
        // before the super call and applied again after it.
        final boolean pressedState = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(pressedState);
    }

    @Override
    public void setPressed(final boolean pressed) {
        // Every pressed change, including the superclass's own calls, passes through here and
        // keeps _pressed in step.
        super.setPressed(pressed);
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressedForRunnable) {
        // On the main thread the change applies at once; from any other thread it is posted to the
        // view's message queue.
        if (_threadUtils.isMainThread()) {
            setPressed(pressedForRunnable);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressedForRunnable);
                }
            });
        }
    }
}
