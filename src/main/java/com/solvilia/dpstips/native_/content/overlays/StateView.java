/*
 * Holds the child overlays of one state of a multi-state overlay as a view group. It builds them
 * lazily, scales and positions them, and relays lifecycle, focus, visibility, binding and layer
 * calls to them. The lifecycle delegate made in the constructor forwards each proximity event to
 * the children after making sure they exist. initializeChildOverlays creates the children once
 * from the orientation's child list and adds them to the view tree. It also wires two ready
 * handlers that drive this view's ready state and the children's visibility blockers. The stored
 * scaling factor is applied in onMeasure and onLayout to each child's unscaled frame, which is
 * kept in its RelativeLayout params.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.ContentReadyHandler;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.IPlayableContent;
import com.solvilia.dpstips.native_.content.IScalableContent;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.MultiStateOverlay;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Both _children and the view children hold the same child views once they are built; scaling
 * walks the view children, while lifecycle, measure and layout walk _children.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {
    private final Article _article;
    /**
     * The state whose id names this view and whose portrait or landscape child lists are built;
     * its parent overlay gives this view's own frame.
     */
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;
    /**
     * Filled only once, by initializeChildOverlays. The list object itself also serves as the
     * visibility-blocker key used by the ready handlers, distinct from the StateView key used for
     * plain visibility.
     */
    private final List<IContent> _children;

    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Scaling values are kept so that addView can hand the current factor and viewport to children
     * attached after a scale change.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _childViewport = null;
    /**
     * Guard that limits child creation to the first call of initializeChildOverlays.
     */
    private boolean _isLoaded = false;
    /**
     * Both handlers are created only when at least one child was built; they stay null for a state
     * with no children.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;
    private final OverlayTracker _parentTracker;

    StateView(final Context context,
              final Article article,
              final MultiStateOverlay.State state,
              final IOverlayDataStore overlayDataStore,
              final Orientation orientation,
              final OverlayFactory overlayFactory,
              final FolioViewUtils folioViewUtils,
              final ThreadUtils threadUtils,
              final OverlayTracker parentTracker,
              final SignalFactory signalFactory)
    {
        super(context);
        _article = article;
        _overlay = state;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;
        _children = new ArrayList<>();
        // Each overridden callback runs the base delegate first and then repeats the same call on
        // every child, so this view's own state changes before its children's.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO,"StateView onInView() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                // onInView, onNear, onFar and onOutside each build the children first, so
                // whichever of them arrives first creates them. onExitFar, onFocus and onUnfocus
                // do not, and before any of those four they forward to an empty list.
                initializeChildOverlays(overlayDataStore);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int relativeDistance, final WindowLocation windowLocation) {
                super.onNear(relativeDistance, windowLocation);
                DpsLog.v(DpsLogCategory.MSO,"StateView onNear(%d) article:%s, state:%s",
                        relativeDistance, _article.getId(), _overlay.id);
                initializeChildOverlays(overlayDataStore);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onNear(relativeDistance, windowLocation);
                }
            }

            @Override
            public void onFar(final int relativeDistance, final WindowLocation windowLocation) {
                super.onFar(relativeDistance, windowLocation);
                DpsLog.v(DpsLogCategory.MSO,"StateView onFar(%d) article:%s, state:%s",
                        relativeDistance, _article.getId(), _overlay.id);
                initializeChildOverlays(overlayDataStore);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFar(relativeDistance, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO,"StateView onOutside() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                initializeChildOverlays(overlayDataStore);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO,"StateView onExitFar() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO,"StateView onFocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO,"StateView onUnfocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }


            //***************************************************************************************
            // Visibility
            //***************************************************************************************
            @Override
            protected void setContentVisibility(final Object object, final int visibility) {
                // VISIBLE lifts the blocker this StateView placed on each child, and INVISIBLE
                // adds it back. Any other value, such as GONE, throws before the base delegate is
                // reached.
                switch (visibility) {
                    case VISIBLE:
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case INVISIBLE:
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                // The children's blockers are updated before the base delegate applies the
                // visibility to this view.
                super.setContentVisibility(object, visibility);
            }
        };
    }

    /**
     * The state id stands in as the name.
     */
    public String getName() {
        return _overlay.id;
    }

    /**
     * Synchronized on this view, so two lifecycle calls cannot both see _isLoaded as false and
     * build the children twice.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore overlayDataStore) {
        if (_isLoaded == false) {
            // Set before building, so even if no child is produced the method does nothing on
            // later calls.
            _isLoaded = true;

            // Load child views
            final List<Overlay> childOverlays = _orientation == Orientation.PORTRAIT ? _overlay.portraitChildren : _overlay.landscapeChildren;
            // A null child list for the current orientation yields no children, and the state then
            // goes straight to FULL below.
            if (childOverlays != null) {
                for (final Overlay childOverlay : childOverlays) {
                    // The factory may return null for an overlay, and such an overlay is skipped
                    // without affecting the others.
                    final IOverlayView overlayView = _overlayFactory.contentForOverlay(
                            getContext(), _article, childOverlay, overlayDataStore, _orientation);
                    if (overlayView != null) {
                        _children.add(overlayView);
                        final View childView = overlayView.getView();

                        // Add this child to the view tree
                        final Rect overlayFrame = _folioViewUtils.getCurrentOverlayBounds(childOverlay, _orientation);
                        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                overlayFrame.width(), overlayFrame.height());
                        layoutParams.leftMargin = overlayFrame.left;
                        layoutParams.topMargin = overlayFrame.top;
                        // ViewGroup.addView(View, LayoutParams) routes through the overridden
                        // addView(View, int, LayoutParams), so the child receives the current
                        // scaling before it is attached.
                        addView(childView, layoutParams);

                        // Update tracker parent
                        if (childView instanceof ITrackableOverlay) {
                            final ITrackableOverlay trackableOverlay = (ITrackableOverlay)childView;
                            trackableOverlay.getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // Update state
            if (_children.isEmpty()) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                for (final IContent child : _children) {
                    // Every child starts hidden behind the list-keyed blocker until the full-ready
                    // listener removes it.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // When the handler reports the children at PARTIAL readiness, this view declares
                // itself FULL to its own parent; a hide report drops it back to NONE.
                _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(final Object object) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(final Object object) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // The FULL-level handler only toggles the children's shared blocker, so the
                // children appear together once it reports them ready and hide together when it
                // retracts that.
                _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(final Object object) {
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(final Object object) {
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * Each entry is cast to IOverlayView, which holds because only objects from contentForOverlay
     * are added. Before the children are built, this registers nothing.
     */
    void registerChildrenForBinding(final OverlayBindingActionService bindingActionService) {
        for (final IContent childContent : _children) {
            final IOverlayView childView = (IOverlayView)childContent;
            bindingActionService.registerOverlay(childView.getArticle(), childView.getData(), childView.getView());
        }
    }

    void unregisterChildrenForBinding(final OverlayBindingActionService bindingActionService) {
        for (final IContent childContent : _children) {
            final IOverlayView childView = (IOverlayView)childContent;
            bindingActionService.unregisterOverlay(childView.getArticle(), childView.getData());
        }
    }

    /**
     * Tells onStateTransitionBegin how this state's active status changes during a switch between
     * states.
     */
    enum ActiveStateChange {
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE
    }

    /**
     * BECOME_ACTIVE focuses this state and, through the delegate, its children. BECOME_INACTIVE
     * only pauses playable children and leaves focus as it is. NONE unfocuses.
     */
    void onStateTransitionBegin(final ActiveStateChange stateChange) {
        switch (stateChange) {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                for (final IContent child : _children) {
                    if (child instanceof IPlayableContent) {
                        final IPlayableContent playableChild = (IPlayableContent)child;
                        playableChild.getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    //***********************************************************************************************
    // IContent
    //***********************************************************************************************
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    //***********************************************************************************************
    // IOverlay
    //***********************************************************************************************
    @Override
    public boolean setLayerType(final int layerType) {
        // Pass onto children
        boolean isValid = false;
        for (final IContent content : _children) {
            final IOverlayView overlayView = (IOverlayView)content;
            // The child call sits left of the OR so that it is never short-circuited: every child
            // gets the layer type, and the result is true if any child accepted it.
            isValid = overlayView.setLayerType(layerType) || isValid;
        }
        return isValid;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // The sum of the children's estimates for the given state; it is 0 while no children are
        // built.
        int estimate = 0;
        for (final IContent content : _children) {
            estimate += content.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    //***********************************************************************************************
    // IScalableContent
    //***********************************************************************************************
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect visibleViewport, final boolean applyImmediately) {
        // The whole update is skipped when the factor is unchanged, even if the anchor factor or
        // viewport differ; setViewportWhenScaled covers viewport-only changes.
        if (scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
            _childViewport = visibleViewport;

            // Children
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child instanceof IScalableContent) {
                    final IScalableContent scalableContent = (IScalableContent)child;
                    scalableContent.setScalingFactor(anchorScalingFactor, scalingFactor, visibleViewport, applyImmediately);
                }
            }

            // Measure and layout read _scalingFactor, so a new pass is needed for the children to
            // take the new size.
            requestLayout();
        }
    }

    public void setViewportWhenScaled(final Rect visibleViewport, final boolean applyImmediately) {
        // Unlike setScalingFactor, this always stores and forwards the viewport.
        _childViewport = visibleViewport;

        // Children
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                final IScalableContent scalableContent = (IScalableContent)child;
                scalableContent.setViewportWhenScaled(_childViewport, applyImmediately);
            }
        }

        // Update metrics
        requestLayout();
    }


    //***********************************************************************************************
    // ViewGroup Methods
    //***********************************************************************************************
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // The child takes the current anchor factor, factor and viewport with applyImmediately set
        // to true before it is attached.
        if (child instanceof IScalableContent) {
            final IScalableContent scalableContent = (IScalableContent)child;
            scalableContent.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    //***********************************************************************************************
    // ViewGroup Methods - Metrics
    //***********************************************************************************************
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Each child is measured exactly at its unscaled frame times the factor, ignoring the
        // incoming specs; a 200 by 80 frame at factor 1.5 becomes 300 by 120.
        for (final IContent content : _children) {
            final View view = content.getView();
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            final int desiredWidth = Math.round(layoutParams.width * _scalingFactor);
            final int desiredHeight = Math.round(layoutParams.height * _scalingFactor);
            view.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        }

        // Update this viewgroup
        final Rect overlayFrame = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        setMeasuredDimension(
                Math.round(overlayFrame.width() * _scalingFactor),
                Math.round(overlayFrame.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // GONE children and children whose params are not RelativeLayout params are not laid out
        // here.
        for (final IContent content : _children) {
            final View child = content.getView();
            final int visibility = child.getVisibility();
            if (visibility != GONE) {
                final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    // Adjust child view with scaling factor
                    final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)layoutParams;
                    final int childLeft = Math.round(relativeLayoutParams.leftMargin * _scalingFactor);
                    final int childTop = Math.round(relativeLayoutParams.topMargin * _scalingFactor);
                    // Right and bottom scale the sum of margin and size. For left 100, top 50,
                    // width 200, height 80 at factor 1.5, the child is laid out at 150, 75, 450,
                    // 195.
                    final int childRight = Math.round((relativeLayoutParams.leftMargin + relativeLayoutParams.width) * _scalingFactor);
                    final int childBottom = Math.round((relativeLayoutParams.topMargin + relativeLayoutParams.height) * _scalingFactor);
                    child.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }

    //***********************************************************************************************
    // Extensions
    //***********************************************************************************************
    void resetToInitialState() {
        // Restore alpha change state
        setAlpha(1f);
    }

}
