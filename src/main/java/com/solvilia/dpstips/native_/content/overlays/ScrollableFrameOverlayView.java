/*
 * Builds a scrollable frame overlay. The constructor sizes a ScrollView2D from the frame bounds
 * and the orientation's scrollable bounds, wires tap and scroll listeners, and creates a lifecycle
 * delegate subclass. The first onInView, onNear or onFar call on that delegate builds the children
 * once. The overridden lifecycle calls are then forwarded to every child, while the start tracker
 * records view, start and stop. Children keep their state in this view through IOverlayDataStore,
 * and scaling and viewport changes are passed down to scalable children of the scroll view's
 * content.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayStartTracker;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.ContentReadyHandler;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.IScalableContent;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.binding.IBindableOverlayView;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.IOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.MatchOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.ScrollableFrameOverlay;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.UiUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Scrollable frame overlay: a ScrollView2D the size of the overlay bounds whose content has the
 * size of the scrollable bounds and holds the orientation's child overlays. Scrolling is allowed
 * only on the axes the overlay enables, with indicators when showScrollIndicators is set.
 *
 * Coordinates: the scrollable bounds and the children's bounds are in the same frame-local
 * coordinates, so a child sits in the content at (child.left - scrollable.left,
 * child.top - scrollable.top), and the frame starts scrolled to where its own origin falls in the
 * content.
 *
 * The children are built on the frame's first lifecycle event and follow the frame's lifecycle.
 * The frame keeps their overlay data (pressed buttons, MSO states) while it lives.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayDataStore,
        ITrackableOverlay, IScalableContent {

    /**
     * These fields are filled by the inject call at the top of the constructor and are null before
     * it.
     */
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject OverlayBindingActionService _bindingService;
    @Inject ActivityLifecycleService _activityLifecycleService;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final ScrollView2D _scrollView;
    /**
     * This is a copy of the overlay's current bounds for the orientation, or an empty Rect when
     * there are none. onMeasure sizes the frame from it, so empty bounds measure as 0×0 unless the
     * parent fixes the size.
     */
    private final Rect _frameBounds;
    /**
     * The left and top of these bounds offset every child's margins and set the initial scroll
     * position.
     */
    private final Rect _contentBounds;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final List<IContent> _children = new ArrayList<>();
    /**
     * Keyed by the child Overlay, so storing again for the same overlay replaces the earlier
     * value. It is guarded by the synchronized store and retrieve methods.
     */
    private final Map<Overlay, Object> _childData = new HashMap<>();
    /**
     * getChildViewport reuses this rect on every call instead of allocating a new one.
     */
    private final Rect _viewPositionRect = new Rect();
    /**
     * Set once by the synchronized initializeChildOverlays and never reset, so children are built
     * at most once per view.
     */
    private boolean _isLoaded = false;
    /**
     * Assigned only when at least one child was built. With no children, readiness is set
     * directly.
     */
    private ContentReadyHandler _readyHandler = null;
    /**
     * Starts at 1, so onMeasure uses the unscaled frame bounds until setScalingFactor changes it.
     */
    private float _scalingFactor = 1.0f;

    public ScrollableFrameOverlayView(final Context context, final Article article, final ScrollableFrameOverlay overlay,
                                      final Orientation orientation, final SignalFactory signalFactory) {
        super(context);
        // Must run before the injected services below are used.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        // Copied so that this view holds its own Rect rather than the one returned by the utility.
        _frameBounds = bounds != null ? new Rect(bounds) : new Rect();
        final Rect scrollable = orientation == Orientation.PORTRAIT ? _overlay.portraitScrollableBounds : _overlay.landscapeScrollableBounds;
        // Without scrollable bounds the content is the frame itself.
        _contentBounds = scrollable != null ? new Rect(scrollable) : new Rect(0, 0, _frameBounds.width(), _frameBounds.height());

        // Clamping to 1 keeps the column and row divisions below from dividing by zero when the
        // bounds are empty.
        final int frameWidth = Math.max(_frameBounds.width(), 1);
        final int frameHeight = Math.max(_frameBounds.height(), 1);
        // The content spans this many frame widths and heights; a disabled axis keeps one, so
        // nothing can scroll along it.
        final float columns = _overlay.allowHorizontalScroll ? Math.max((float) _contentBounds.width() / frameWidth, 1f) : 1f;
        // Example: a frame 300 high with content 900 high gives 3 rows. Content 200 high would
        // give 0.67, which is raised to 1.
        final float rows = _overlay.allowVerticalScroll ? Math.max((float) _contentBounds.height() / frameHeight, 1f) : 1f;

        _scrollView = _viewFactory.createScrollView(context);
        // The content size is the frame size times the counts, for example a width of 300 × 3 =
        // 900.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, frameWidth, columns, frameHeight, rows);
        // Pinch scaling and double-tap are turned off on the inner view. Scale reaches it only
        // through this frame's setScalingFactor.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // When neither axis is allowed, scrolling is switched off entirely rather than only
        // limited to one page.
        _scrollView.setScrollingEnabled(_overlay.allowHorizontalScroll || _overlay.allowVerticalScroll);
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _overlay.allowVerticalScroll);
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                // CLICK is dispatched on every confirmed tap. The return value reports whether the
                // frame itself has a CLICK binding.
                dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                return hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK);
            }

            public boolean onDoubleTap(final MotionEvent event) {
                // DOUBLECLICK follows the same rule as a single tap: it is always dispatched, and
                // the tap is reported as handled only when the frame's own bindings include
                // DOUBLECLICK.
                dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
                return hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
            }
        });
        _scrollView.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(final View who, final int l, final int t, final int oldl, final int oldt) {
                // A scroll is the reader using the frame.
                if (_lifecycleDelegate != null && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _tracker.trackStart(false);
                }
            }
        });
        addView(_scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This scroll runs before the lifecycle delegate exists, which is why the scroll listener
        // checks it for null.
        scrollToInitialPosition();

        // Auto-start here means "entered view while focused", which raises ENTERVIEW for bindings.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, true, 0, null, _activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // The children must exist before they are forwarded the event. After the first
                // build, this call returns at once.
                initializeChildOverlays();
                for (final IContent child : _children) {
                    // Each child gets onInView after the frame's own super call has run. The view
                    // is then tracked.
                    child.getLifecycleDelegate().onInView();
                }
                _tracker.trackView();
            }

            @Override
            public void onNear(final int subPriority, final WindowLocation location) {
                super.onNear(subPriority, location);
                // Children are also built when the frame only comes near, so they can prepare
                // before being in view.
                initializeChildOverlays();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(final int subPriority, final WindowLocation location) {
                super.onFar(subPriority, location);
                // Children are built even at the far stage, so every later forwarding loop reaches
                // all of them.
                initializeChildOverlays();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                // Tracking stops before the children are told they are outside, so a child's
                // tracker stops after its parent's.
                _tracker.trackStop();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // Leaving the far range also stops tracking before the children are forwarded the
                // event.
                _tracker.trackStop();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                // onFocus reaches only children built so far. Children built later replay focus in
                // initializeChildOverlays.
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus stops tracking as well, before the children are unfocused.
                _tracker.trackStop();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            public void onAutoStart() {
                // This override does not call super or forward to children. It only dispatches
                // ENTERVIEW through the UI thread utility.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                    }
                });
            }
        };
    }

    private void scrollToInitialPosition() {
        // Example: content bounds with a left of -200 and a top of 0 start the view scrolled to
        // (200, 0). A positive left or top clamps to 0.
        _scrollView.scrollToScaledPosition(Math.max(0, -_contentBounds.left), Math.max(0, -_contentBounds.top));
    }

    /**
     * Builds the child overlays once. Children the factory cannot build are skipped.
     */
    private synchronized void initializeChildOverlays() {
        // Every onInView, onNear and onFar call reaches here. Only the first one builds anything.
        if (_isLoaded) {
            return;
        }
        _isLoaded = true;

        final List<Overlay> childOverlays = _orientation == Orientation.PORTRAIT ? _overlay.portraitChildren : _overlay.landscapeChildren;
        for (final Overlay childOverlay : childOverlays) {
            final IOverlayView overlayView = _overlayFactory.contentForOverlay(getContext(), _article, childOverlay, this, _orientation);
            final Rect childBounds = _folioViewUtils.getCurrentOverlayBounds(childOverlay, _orientation);
            // A child with no view or no bounds is logged and left out of _children. It then
            // receives no lifecycle events and is not counted for readiness.
            if (overlayView == null || childBounds == null) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Scrollable frame %s: no view for child %s", _overlay.id, childOverlay.id);
                continue;
            }
            _children.add(overlayView);
            final View childView = overlayView.getView();
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(childBounds.width(), childBounds.height());
            // Example: a child left of 250 in content bounds whose left is -200 gets a left margin
            // of 450.
            layoutParams.leftMargin = childBounds.left - _contentBounds.left;
            layoutParams.topMargin = childBounds.top - _contentBounds.top;
            // Appending at the current child count keeps the content view's child order the same
            // as the model's child order.
            _scrollView.addView(childView, _scrollView.getContentView().getChildCount(), layoutParams);

            if (overlayView instanceof ITrackableOverlay) {
                ((ITrackableOverlay) overlayView).getTracker().setParent(_tracker);
            }
            // A child built after the frame was focused missed the forwarded onFocus, so focus is
            // replayed here.
            if (_lifecycleDelegate.isFocused()) {
                overlayView.getLifecycleDelegate().onFocus();
            }
        }

        // With nothing to wait for, the frame reports FULL readiness at once.
        if (_children.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            // The frame is ready once every child shows something.
            _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(final Object key) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(final Object key) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
        }
    }

    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        // The event carries the type and this view as its source. It goes to everything subscribed
        // through getEventSignal.
        final Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    private boolean hasOwnEventBinding(final OnEventOverlayBinding.Type type) {
        // Only the frame's own bindings are scanned, not those of its children.
        for (final IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type) {
                return true;
            }
        }
        return false;
    }

    //***********************************************************************************************
    // IOverlayDataStore (for the children)
    //***********************************************************************************************

    @Override
    public synchronized Object retrieveDataForOverlay(final Overlay overlay) {
        // Returns null for an overlay whose data was never stored.
        return _childData.get(overlay);
    }

    @Override
    public synchronized void storeDataForOverlay(final Overlay overlay, final Object data) {
        // Data persists for the life of this view, so a child that is recreated can find its
        // earlier state.
        _childData.put(overlay, data);
    }

    //***********************************************************************************************
    // IBindableOverlayView
    //***********************************************************************************************

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService bindingActionService) {
        // Before the children are built, the list is empty and nothing is registered. The cast
        // holds because every entry is added as an IOverlayView.
        for (final IContent child : _children) {
            final IOverlayView childView = (IOverlayView) child;
            bindingActionService.registerOverlay(childView.getArticle(), childView.getData(), childView.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService bindingActionService) {
        // Mirrors the registration call, using the same article and overlay data for each child.
        for (final IContent child : _children) {
            final IOverlayView childView = (IOverlayView) child;
            bindingActionService.unregisterOverlay(childView.getArticle(), childView.getData());
        }
    }

    /**
     * A frame has no attribute that bindings can set.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding matchOverlayBinding, final boolean isMatch) {
        // Only logs, so match bindings aimed at the frame have no visible effect.
        DpsLog.d(DpsLogCategory.OVERLAYS, "Scrollable frame %s ignores match on %s", _overlay.id, matchOverlayBinding.attributeToSet);
    }

    @Override
    public Signal<Event> getEventSignal() {
        // Subscribers receive the CLICK, DOUBLECLICK and ENTERVIEW events built by dispatchEvent.
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        // This view never dispatches on this signal.
        return _propertyChangeSignal;
    }

    //***********************************************************************************************
    // IOverlayView / IContent
    //***********************************************************************************************

    @Override
    public ScrollableFrameOverlay getData() {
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
        // The frame is its own view, since it extends FrameLayout.
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // The child call sits left of the || operator, so every child is called even after one
        // returns true. The result is true if any child accepts, and false with no children.
        boolean isValid = false;
        for (final IContent child : _children) {
            isValid = child.setLayerType(layerType) || isValid;
        }
        return isValid;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // This is the sum of the children's estimates only. It is 0 before the children are built.
        int estimate = 0;
        for (final IContent child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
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
        // Repeated calls with an unchanged factor do nothing unless applyImmediately forces them
        // through.
        if (scalingFactor != _scalingFactor || applyImmediately) {
            _scalingFactor = scalingFactor;
            // The viewport is converted into this frame's coordinates before being handed to the
            // scroll view.
            _scrollView.setScalingFactor(anchorScalingFactor, scalingFactor, getChildViewport(visibleViewport), applyImmediately);
            // A new layout pass makes onMeasure run again with the new factor.
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect visibleViewport, final boolean applyImmediately) {
        final Rect childViewport = getChildViewport(visibleViewport);
        if (childViewport != null) {
            // This shift moves the viewport into content coordinates. Example: a scrollX of 200
            // with the content view at left 0 moves a viewport left of 0 to 200.
            childViewport.offset(_scrollView.getScrollX() - _scrollView.getContentView().getLeft(),
                    _scrollView.getScrollY() - _scrollView.getContentView().getTop());
        }
        // This loop walks the content view's children, not _children, and passes the same,
        // possibly null, viewport to each scalable one.
        final int count = _scrollView.getContentView().getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = _scrollView.getContentView().getChildAt(i);
            // Children that do not implement IScalableContent are skipped.
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(childViewport, applyImmediately);
            }
        }
    }

    private Rect getChildViewport(final Rect visibleViewport) {
        if (visibleViewport == null) {
            // A null viewport stays null, and setScalingFactor and setViewportWhenScaled pass that
            // null down unchanged.
            return null;
        }
        // The frame's position within its parent is the parent-side rect that the utility compares
        // with the visible viewport.
        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
        final Rect childViewport = new Rect();
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, visibleViewport, childViewport);
        return childViewport;
    }

    //***********************************************************************************************
    // Layout
    //***********************************************************************************************

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The frame is its bounds at the current scale, unless the parent fixes its size.
        final int width = resolveSize(Math.round(_frameBounds.width() * _scalingFactor), widthMeasureSpec);
        // Example: bounds 300 wide at scale 2 ask for 600 pixels. An AT_MOST spec of 500 from the
        // parent resolves that to 500.
        final int height = resolveSize(Math.round(_frameBounds.height() * _scalingFactor), heightMeasureSpec);
        // Passing EXACTLY makes the MATCH_PARENT scroll view fill exactly the resolved size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
