package com.solvilia.dpstips.native_.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.IScalableContent;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.utils.factories.ScrollerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * A two-dimensional paging and zooming scroller. The scrollable content is a grid of chunks (pages)
 * of chunkWidth x chunkHeight content units, columns x rows of them. Children go into the content
 * view with RelativeLayout.LayoutParams in content units (size, leftMargin, topMargin) and are laid
 * out at those values times the current scale, so a zoomed child gets more pixels rather than a
 * stretched drawing.
 * <p>
 * The scale is the parent scale (set by the owner through setScalingFactor, or handed down by an
 * enclosing ScrollView2D) times the user zoom, which stays within the scaling limits. Children that
 * implement IScalableContent are told the scale, the scale they were laid out for at the default
 * zoom (the anchor) and the visible part of the content, in content-view pixels, so they can render
 * at the resolution they are shown.
 * <p>
 * Touches are not handled here: the central gesture handling (FolioViewGestureListener) finds this
 * view under the finger and drives it through getOnGestureListener, getOnDoubleTapListener and the
 * OnScaleGestureListener methods. Scroll positions reported to ScrollListeners are in content
 * units.
 */
public class ScrollView2D extends ViewGroup implements IScalableContent, HasOnGestureListener,
        HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    public interface ScrollListener
    {
        /**
         * Positions are the content units at the left and top edge of the viewport.
         */
        void onScrollChanged(View who, int l, int t, int oldl, int oldt);
    }

    public enum SnappingType
    {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    public enum OverscrollType
    {
        /**
         * The content stops at its edges.
         */
        NONE,
        /**
         * The content can be pulled past its edges with resistance and springs back on release.
         */
        ELASTIC
    }

    public enum ViewportRegion
    {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Lets the owner take taps before the scroller does. Returning true consumes the tap.
     */
    public static class ScrollView2DGestureListener
    {
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            return false;
        }

        public boolean onDoubleTap(MotionEvent event)
        {
            return false;
        }
    }

    private static final float DEFAULT_MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;
    private static final int SNAP_DURATION_MS = 300;
    private static final int SPRING_BACK_DURATION_MS = 250;
    private static final float OVERSCROLL_RESISTANCE = 0.5f;
    private static final float OVERSCROLL_LIMIT = 0.25f;
    /**
     * Positions within this many pixels of a chunk edge count as on it.
     */
    private static final float EDGE_TOLERANCE_PX = 1.5f;
    private static final float ZOOM_EPSILON = 0.001f;
    /**
     * A pinch that ends within this fraction of the default zoom returns to it.
     */
    private static final float ZOOM_SNAP_FRACTION = 0.02f;

    @Inject ScrollerFactory _scrollerFactory;

    private final ContentView _contentView;
    private final OverScroller _scroller;
    private final OverScroller _overscrollScroller;
    private final List<ScrollListener> _scrollListeners = new CopyOnWriteArrayList<ScrollListener>();
    private final GestureHandler _gestureHandler = new GestureHandler();
    private final int _minimumFlingVelocity;
    private ScrollView2DGestureListener _gestureListener = null;

    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    private float _columns = 1;
    private float _rows = 1;

    private float _anchorScale = 1f;
    private float _parentScale = 1f;
    private float _zoom = 1f;
    private float _minZoom = 1f;
    private float _maxZoom = DEFAULT_MAX_ZOOM;
    private float _defaultZoom = 1f;

    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _scrollingEnabled = true;
    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;

    private int _overscrollX = 0;
    private int _overscrollY = 0;

    /**
     * Set when this gesture moved or zoomed the content, or interrupted an animation; the content
     * then settles (snaps, springs back) when the finger lifts.
     */
    private boolean _needsSettle = false;
    private boolean _animationPosted = false;

    private int _reportedX = 0;
    private int _reportedY = 0;
    /** The visible chunk range (left, right, top, bottom) when the scroll was last reported; at first, the unscrolled one. */
    private String _reportedRange = "0,0,0,0";

    public ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _overscrollScroller = _scrollerFactory.createOverScroller(context);
        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

        _contentView = new ContentView(context);
        super.addView(_contentView, -1, generateDefaultLayoutParams());
        // Scroll bars are drawn by View.draw, which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false);
    }

    //----------------------------------------------------------------------------------------------
    // Content and listeners
    //----------------------------------------------------------------------------------------------

    /**
     * The view that holds the scrolled children, positioned by their margins.
     */
    public ViewGroup getContentView()
    {
        return _contentView;
    }

    /**
     * Children go to the content view. A child that implements IScalableContent is told the
     * current scale before it is attached.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        if (child instanceof IScalableContent && getScale() > 0)
        {
            ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), getScale(), getVisibleContentRect(), true);
        }
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(View view)
    {
        _contentView.removeView(view);
    }

    public void addScrollListener(ScrollListener listener)
    {
        if (listener != null && !_scrollListeners.contains(listener))
        {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener)
    {
        _gestureListener = listener;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    //----------------------------------------------------------------------------------------------
    // Dimensions and positions
    //----------------------------------------------------------------------------------------------

    /**
     * The content is columns x rows chunks of chunkWidth x chunkHeight content units; fractional
     * counts give a partial last chunk. Snapping pulls the scroll position to chunk edges along the
     * given axis (only at the default zoom).
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float columns, int chunkHeight, float rows)
    {
        _snappingType = snappingType != null ? snappingType : SnappingType.NONE;
        _chunkWidth = Math.max(chunkWidth, 0);
        _chunkHeight = Math.max(chunkHeight, 0);
        _columns = Math.max(columns, 0);
        _rows = Math.max(rows, 0);

        applyScaleToContent();
        setScrollPosition(getScrollX(), getScrollY());
        reportScrollIfChanged();
    }

    /**
     * Index of the chunk at the given edge of the viewport, within 0 and the last chunk.
     */
    public int getChunkIndex(ViewportRegion region)
    {
        final float scale = getScale();
        final boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT;
        final float chunk = (horizontal ? _chunkWidth : _chunkHeight) * scale;
        final int count = getChunkCount(horizontal ? _columns : _rows);
        if (chunk <= 0)
        {
            return 0;
        }

        final float start = horizontal ? getScrollX() - getContentOffsetX() : getScrollY() - getContentOffsetY();
        final int first = (int) Math.floor((start + EDGE_TOLERANCE_PX) / chunk);
        int index = first;
        if (region == ViewportRegion.RIGHT || region == ViewportRegion.BOTTOM)
        {
            final float end = start + (horizontal ? getWidth() : getHeight());
            index = Math.max(first, (int) Math.ceil((end - EDGE_TOLERANCE_PX) / chunk) - 1);
        }
        return Math.max(0, Math.min(index, count - 1));
    }

    /**
     * Scrolls at once so that content point (x, y), in content units, is at the top left of the
     * viewport (as near as the content allows). Any running animation is stopped.
     */
    public void scrollToScaledPosition(int x, int y)
    {
        stopAnimation();
        final float scale = getScale();
        setScrollPosition(Math.round(x * scale), Math.round(y * scale));
        reportScrollIfChanged();
    }

    /**
     * Ends a running scroll animation at its final position and removes any overscroll.
     */
    public void finishAnimation()
    {
        removeCallbacks(_animationStep);
        _animationPosted = false;
        if (!_scroller.isFinished())
        {
            _scroller.abortAnimation();
            setScrollPosition(_scroller.getFinalX(), _scroller.getFinalY());
        }
        if (!_overscrollScroller.isFinished())
        {
            _overscrollScroller.abortAnimation();
        }
        setOverscroll(0, 0);
        reportScrollIfChanged();
    }

    public void setScrollingEnabled(boolean enabled)
    {
        _scrollingEnabled = enabled;
    }

    public void setHorizontalOverscrollType(OverscrollType type)
    {
        _horizontalOverscrollType = type != null ? type : OverscrollType.NONE;
    }

    public void setVerticalOverscrollType(OverscrollType type)
    {
        _verticalOverscrollType = type != null ? type : OverscrollType.NONE;
    }

    //----------------------------------------------------------------------------------------------
    // Scaling
    //----------------------------------------------------------------------------------------------

    /**
     * IScalableContent: the scale the content is shown at before any zoom of this view (the owner's
     * fit-to-screen scale, or the enclosing scroller's current scale) and the anchor scale of that
     * owner. The content keeps its top-left point in content units.
     */
    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect layoutRect, boolean completed)
    {
        if (scale <= 0)
        {
            return;
        }

        final float oldScale = getScale();
        _anchorScale = anchorScale > 0 ? anchorScale : scale;
        _parentScale = scale;
        rescaleKeepingTopLeft(oldScale);
        dispatchScaleToChildren(completed);
    }

    /**
     * IScalableContent: an enclosing scroller moved. The visible part of this view's own content
     * is handed on to the children.
     */
    @Override
    public void setViewportWhenScaled(Rect viewportRect, boolean forceUpdate)
    {
        dispatchViewportToChildren(forceUpdate);
    }

    /**
     * The zoom stays within [min, max]; the default zoom is where setScaleToDefault and a double
     * tap return to. With apply, the zoom is set to the default at once.
     */
    public void setScalingLimits(float min, float max, float defaultZoom, boolean apply)
    {
        _minZoom = min > 0 ? min : ZOOM_EPSILON;
        _maxZoom = Math.max(max, _minZoom);
        _defaultZoom = clamp(defaultZoom, _minZoom, _maxZoom);
        setZoomKeepingTopLeft(apply ? _defaultZoom : clamp(_zoom, _minZoom, _maxZoom));
    }

    public void setScaleToDefault()
    {
        if (Math.abs(_zoom - _defaultZoom) > ZOOM_EPSILON)
        {
            stopAnimation();
            setOverscroll(0, 0);
            setZoomKeepingTopLeft(_defaultZoom);
            int[] target = getSnapTarget(0, 0);
            setScrollPosition(target[0], target[1]);
            reportScrollIfChanged();
        }
    }

    public void setScalingEnabled(boolean enabled)
    {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled)
    {
        _doubletapEnabled = enabled;
    }

    /**
     * Pixels per content unit.
     */
    private float getScale()
    {
        return _parentScale * _zoom;
    }

    /**
     * The scale children are shown at when this view is at its default zoom.
     */
    private float getChildAnchorScale()
    {
        return _anchorScale * _defaultZoom;
    }

    private boolean isZoomedFromAnchor()
    {
        return Math.abs(getScale() - getChildAnchorScale()) > ZOOM_EPSILON;
    }

    private void setZoomKeepingTopLeft(float zoom)
    {
        final float oldScale = getScale();
        _zoom = clamp(zoom, _minZoom, _maxZoom);
        rescaleKeepingTopLeft(oldScale);
        dispatchScaleToChildren(true);
    }

    /**
     * Zooms around the focus point (view pixels), which keeps showing the same content point.
     */
    private void setZoom(float zoom, float focusX, float focusY, boolean completed)
    {
        final float oldScale = getScale();
        final float contentX = (focusX + getScrollX() - getContentOffsetX()) / oldScale;
        final float contentY = (focusY + getScrollY() - getContentOffsetY()) / oldScale;

        _zoom = clamp(zoom, _minZoom, _maxZoom);
        final float newScale = getScale();
        applyScaleToContent();
        setScrollPosition(Math.round(contentX * newScale + getContentOffsetX() - focusX),
                Math.round(contentY * newScale + getContentOffsetY() - focusY));
        reportScrollIfChanged();
        dispatchScaleToChildren(completed);
    }

    private void rescaleKeepingTopLeft(float oldScale)
    {
        final float newScale = getScale();
        final int x = oldScale > 0 ? Math.round(getScrollX() / oldScale * newScale) : getScrollX();
        final int y = oldScale > 0 ? Math.round(getScrollY() / oldScale * newScale) : getScrollY();
        applyScaleToContent();
        setScrollPosition(x, y);
        reportScrollIfChanged();
    }

    /**
     * Hands the scale to the content view and lays it out at once, so children that are told about
     * the new scale already sit at their new place.
     */
    private void applyScaleToContent()
    {
        _contentView.setScale(getScale());
        if (getWidth() > 0 || getHeight() > 0)
        {
            final int contentWidth = getContentPixelWidth();
            final int contentHeight = getContentPixelHeight();
            _contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            final int left = getContentOffsetX();
            final int top = getContentOffsetY();
            _contentView.layout(left, top, left + contentWidth, top + contentHeight);
        }
        requestLayout();
        invalidate();
    }

    private void dispatchScaleToChildren(boolean completed)
    {
        final float scale = getScale();
        if (scale <= 0)
        {
            return;
        }
        final float anchor = getChildAnchorScale();
        final Rect visible = getVisibleContentRect();
        for (int i = 0; i < _contentView.getChildCount(); i++)
        {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent)
            {
                ((IScalableContent) child).setScalingFactor(anchor, scale, new Rect(visible), completed);
            }
        }
    }

    private void dispatchViewportToChildren(boolean forceUpdate)
    {
        final Rect visible = getVisibleContentRect();
        for (int i = 0; i < _contentView.getChildCount(); i++)
        {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent)
            {
                ((IScalableContent) child).setViewportWhenScaled(new Rect(visible), forceUpdate);
            }
        }
    }

    /**
     * The part of the content view inside the viewport, in content-view pixels.
     */
    private Rect getVisibleContentRect()
    {
        final int left = getScrollX() - getContentOffsetX();
        final int top = getScrollY() - getContentOffsetY();
        return new Rect(left, top, left + getWidth(), top + getHeight());
    }

    //----------------------------------------------------------------------------------------------
    // Scrolling internals
    //----------------------------------------------------------------------------------------------

    private int getContentPixelWidth()
    {
        return Math.round(_chunkWidth * _columns * getScale());
    }

    private int getContentPixelHeight()
    {
        return Math.round(_chunkHeight * _rows * getScale());
    }

    /**
     * Content smaller than the viewport is centered in it.
     */
    private int getContentOffsetX()
    {
        return Math.max(0, (getWidth() - getContentPixelWidth()) / 2);
    }

    private int getContentOffsetY()
    {
        return Math.max(0, (getHeight() - getContentPixelHeight()) / 2);
    }

    private int getMaxScrollX()
    {
        return Math.max(0, getContentPixelWidth() - getWidth());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, getContentPixelHeight() - getHeight());
    }

    private static int getChunkCount(float chunks)
    {
        return Math.max(1, (int) Math.ceil(chunks - ZOOM_EPSILON));
    }

    private void setScrollPosition(int x, int y)
    {
        super.scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
    }

    @Override
    public void scrollTo(int x, int y)
    {
        setScrollPosition(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScrollIfChanged();
        if (isZoomedFromAnchor())
        {
            dispatchViewportToChildren(true);
        }
    }

    /**
     * Tells the listeners the top-left content point whenever it or the visible chunk range changed,
     * whether by scrolling or by a change of scale.
     */
    private void reportScrollIfChanged()
    {
        final float scale = getScale();
        if (scale <= 0)
        {
            return;
        }
        final int x = toContentUnits(getScrollX() - getContentOffsetX(), _chunkWidth, scale);
        final int y = toContentUnits(getScrollY() - getContentOffsetY(), _chunkHeight, scale);
        final String range = getChunkIndex(ViewportRegion.LEFT) + "," + getChunkIndex(ViewportRegion.RIGHT) + ","
                + getChunkIndex(ViewportRegion.TOP) + "," + getChunkIndex(ViewportRegion.BOTTOM);
        if (x != _reportedX || y != _reportedY || !range.equals(_reportedRange))
        {
            final int oldX = _reportedX;
            final int oldY = _reportedY;
            _reportedX = x;
            _reportedY = y;
            _reportedRange = range;
            for (ScrollListener listener : _scrollListeners)
            {
                listener.onScrollChanged(this, x, y, oldX, oldY);
            }
        }
    }

    /**
     * Content units of a pixel position. A position within the edge tolerance of a chunk edge is
     * that edge exactly: whole pixels cannot always land on it (a 1024-unit page at 0.4167 is
     * 426.67 px), and listeners take a page's offset as a multiple of the chunk size.
     */
    private static int toContentUnits(int pixels, int chunk, float scale)
    {
        final float units = pixels / scale;
        if (chunk > 0)
        {
            final float edge = Math.round(units / chunk) * (float) chunk;
            if (Math.abs(edge - units) * scale <= EDGE_TOLERANCE_PX)
            {
                return Math.round(edge);
            }
        }
        return Math.round(units);
    }

    private boolean isSnapping()
    {
        return _snappingType != SnappingType.NONE && _zoom <= _defaultZoom + ZOOM_EPSILON;
    }

    /**
     * The scroll position to settle at: the chunk edge nearest to the current position on the
     * snapping axis, or the chunk edge in the direction of a fast enough fling (scroll velocity).
     */
    private int[] getSnapTarget(float velocityX, float velocityY)
    {
        int x = getScrollX();
        int y = getScrollY();
        if (isSnapping())
        {
            final float scale = getScale();
            if (_snappingType == SnappingType.HORIZONTAL_ONLY)
            {
                x = snapPosition(x, _chunkWidth * scale, getChunkCount(_columns), velocityX, getMaxScrollX());
            }
            else
            {
                y = snapPosition(y, _chunkHeight * scale, getChunkCount(_rows), velocityY, getMaxScrollY());
            }
        }
        return new int[]{clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY())};
    }

    private int snapPosition(int position, float chunk, int count, float velocity, int max)
    {
        if (chunk <= 0)
        {
            return position;
        }
        int index;
        if (Math.abs(velocity) < _minimumFlingVelocity)
        {
            index = Math.round(position / chunk);
        }
        else if (velocity > 0)
        {
            index = (int) Math.floor((position - EDGE_TOLERANCE_PX) / chunk) + 1;
        }
        else
        {
            index = (int) Math.ceil((position + EDGE_TOLERANCE_PX) / chunk) - 1;
        }
        index = clamp(index, 0, count - 1);
        return clamp(Math.round(index * chunk), 0, max);
    }

    /**
     * Part of a movement this view can take: first what brings back an overscroll against the
     * movement, then what stays within the content.
     */
    private int takeable(int delta, int position, int max, int overscroll)
    {
        if (delta == 0)
        {
            return 0;
        }
        int taken = 0;
        if (overscroll != 0 && Integer.signum(overscroll) != Integer.signum(delta))
        {
            final int back = Math.min(Math.abs(delta), Math.abs(overscroll)) * Integer.signum(delta);
            taken += back;
            delta -= back;
            if (Math.abs(overscroll) > Math.abs(back))
            {
                return taken;
            }
        }
        return taken + (clamp(position + delta, 0, max) - position);
    }

    /**
     * Moves by up to (dx, dy) and returns what was used.
     */
    private OnGestureListener.Vector2D moveBy(int dx, int dy)
    {
        final int takeX = takeable(dx, getScrollX(), getMaxScrollX(), _overscrollX);
        final int takeY = takeable(dy, getScrollY(), getMaxScrollY(), _overscrollY);
        int overscrollX = _overscrollX;
        int overscrollY = _overscrollY;
        int scrollX = getScrollX();
        int scrollY = getScrollY();

        if (overscrollX != 0 && Integer.signum(overscrollX) != Integer.signum(takeX))
        {
            final int back = Math.min(Math.abs(takeX), Math.abs(overscrollX)) * Integer.signum(takeX);
            overscrollX += back;
            scrollX += takeX - back;
        }
        else
        {
            scrollX += takeX;
        }
        if (overscrollY != 0 && Integer.signum(overscrollY) != Integer.signum(takeY))
        {
            final int back = Math.min(Math.abs(takeY), Math.abs(overscrollY)) * Integer.signum(takeY);
            overscrollY += back;
            scrollY += takeY - back;
        }
        else
        {
            scrollY += takeY;
        }

        setOverscroll(overscrollX, overscrollY);
        setScrollPosition(scrollX, scrollY);
        if (takeX != 0 || takeY != 0)
        {
            _needsSettle = true;
        }
        return new OnGestureListener.Vector2D(takeX, takeY);
    }

    /**
     * Called by the central gesture handling before the views under the finger scroll: while this
     * scroller sits between two chunks on its snapping axis, it takes the movement first, up to the
     * next chunk edge, so a half-turned page is finished or turned back before anything inside it
     * moves. Returns what was used.
     */
    public OnGestureListener.Vector2D scrollTowardsChunkEdge(OnGestureListener.Vector2D delta)
    {
        OnGestureListener.Vector2D used = new OnGestureListener.Vector2D(0, 0);
        if (!_scrollingEnabled || !isSnapping() || delta == null)
        {
            return used;
        }

        final float scale = getScale();
        if (_snappingType == SnappingType.HORIZONTAL_ONLY)
        {
            used.x = towardsEdge(delta.x, getScrollX(), _chunkWidth * scale, getMaxScrollX());
        }
        else
        {
            used.y = towardsEdge(delta.y, getScrollY(), _chunkHeight * scale, getMaxScrollY());
        }
        if (used.x != 0 || used.y != 0)
        {
            setScrollPosition(getScrollX() + used.x, getScrollY() + used.y);
            _needsSettle = true;
        }
        return used;
    }

    private static int towardsEdge(int delta, int position, float chunk, int max)
    {
        if (delta == 0 || chunk <= 0)
        {
            return 0;
        }
        final float chunks = position / chunk;
        if (Math.abs(chunks - Math.round(chunks)) * chunk <= EDGE_TOLERANCE_PX)
        {
            return 0;
        }
        final int edge = clamp(Math.round((delta > 0 ? (float) Math.ceil(chunks) : (float) Math.floor(chunks)) * chunk), 0, max);
        return delta > 0 ? Math.min(delta, edge - position) : Math.max(delta, edge - position);
    }

    /**
     * Called by the central gesture handling with movement that no view could scroll: the content
     * is pulled past its edge on each axis whose overscroll type allows it and where it already
     * stands at that edge. Returns true when anything moved.
     */
    public boolean overscrollBy(int dx, int dy)
    {
        if (!_scrollingEnabled)
        {
            return false;
        }
        int overscrollX = _overscrollX;
        int overscrollY = _overscrollY;
        if (dx != 0 && _horizontalOverscrollType != OverscrollType.NONE
                && getScrollX() == (dx > 0 ? getMaxScrollX() : 0))
        {
            final int limit = Math.round(getWidth() * OVERSCROLL_LIMIT);
            overscrollX = clamp(overscrollX + resisted(dx), -limit, limit);
        }
        if (dy != 0 && _verticalOverscrollType != OverscrollType.NONE
                && getScrollY() == (dy > 0 ? getMaxScrollY() : 0))
        {
            final int limit = Math.round(getHeight() * OVERSCROLL_LIMIT);
            overscrollY = clamp(overscrollY + resisted(dy), -limit, limit);
        }
        if (overscrollX == _overscrollX && overscrollY == _overscrollY)
        {
            return false;
        }
        setOverscroll(overscrollX, overscrollY);
        _needsSettle = true;
        return true;
    }

    private static int resisted(int delta)
    {
        return Integer.signum(delta) * Math.max(1, Math.round(Math.abs(delta) * OVERSCROLL_RESISTANCE));
    }

    private void setOverscroll(int overscrollX, int overscrollY)
    {
        if (overscrollX != _overscrollX || overscrollY != _overscrollY)
        {
            _overscrollX = overscrollX;
            _overscrollY = overscrollY;
            _contentView.setTranslationX(-overscrollX);
            _contentView.setTranslationY(-overscrollY);
        }
    }

    private boolean isAnimating()
    {
        return !_scroller.isFinished() || !_overscrollScroller.isFinished();
    }

    /**
     * Stops animations where they are.
     */
    private void stopAnimation()
    {
        removeCallbacks(_animationStep);
        _animationPosted = false;
        _scroller.forceFinished(true);
        _overscrollScroller.forceFinished(true);
    }

    private void startAnimation()
    {
        if (!_animationPosted)
        {
            _animationPosted = true;
            postOnAnimation(_animationStep);
        }
    }

    private final Runnable _animationStep = new Runnable()
    {
        @Override
        public void run()
        {
            _animationPosted = false;
            final boolean scrolling = _scroller.computeScrollOffset();
            if (scrolling)
            {
                setScrollPosition(_scroller.getCurrX(), _scroller.getCurrY());
            }
            final boolean springing = _overscrollScroller.computeScrollOffset();
            if (springing)
            {
                setOverscroll(_overscrollScroller.getCurrX(), _overscrollScroller.getCurrY());
            }
            reportScrollIfChanged();
            if (scrolling || springing)
            {
                startAnimation();
            }
        }
    };

    /**
     * Animates to the snap target (or only clamps) and springs back any overscroll.
     */
    private void settle(float velocityX, float velocityY)
    {
        final int[] target = getSnapTarget(velocityX, velocityY);
        if (target[0] != getScrollX() || target[1] != getScrollY())
        {
            _scroller.startScroll(getScrollX(), getScrollY(), target[0] - getScrollX(), target[1] - getScrollY(), SNAP_DURATION_MS);
            startAnimation();
        }
        springBack();
    }

    private void springBack()
    {
        if (_overscrollX != 0 || _overscrollY != 0)
        {
            _overscrollScroller.startScroll(_overscrollX, _overscrollY, -_overscrollX, -_overscrollY, SPRING_BACK_DURATION_MS);
            startAnimation();
        }
    }

    /**
     * Starts a fling with the given scroll velocity (pixels per second, positive towards the end
     * of the content), or a page turn when snapping.
     */
    private boolean fling(float velocityX, float velocityY)
    {
        if (!_scrollingEnabled || !_needsSettle)
        {
            return false;
        }
        if (isSnapping())
        {
            settle(velocityX, velocityY);
        }
        else
        {
            _scroller.fling(getScrollX(), getScrollY(), Math.round(velocityX), Math.round(velocityY),
                    0, getMaxScrollX(), 0, getMaxScrollY());
            startAnimation();
            springBack();
        }
        _needsSettle = false;
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Layout
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int contentWidth = getContentPixelWidth();
        final int contentHeight = getContentPixelHeight();
        setMeasuredDimension(sizeFromSpec(contentWidth, widthMeasureSpec), sizeFromSpec(contentHeight, heightMeasureSpec));
        _contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    private static int sizeFromSpec(int contentSize, int measureSpec)
    {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? contentSize : MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int left = getContentOffsetX();
        final int top = getContentOffsetY();
        _contentView.layout(left, top, left + _contentView.getMeasuredWidth(), top + _contentView.getMeasuredHeight());
        setScrollPosition(getScrollX(), getScrollY());
        reportScrollIfChanged();
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return Math.max(getContentPixelWidth(), getWidth());
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return Math.max(getContentPixelHeight(), getHeight());
    }

    /**
     * Animations stop where they are; listeners are not called while the view goes away.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(value, max));
    }

    private static float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(value, max));
    }

    //----------------------------------------------------------------------------------------------
    // Gestures
    //----------------------------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureHandler;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureHandler;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        if (!_scalingEnabled)
        {
            return false;
        }
        stopAnimation();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (!_scalingEnabled)
        {
            return false;
        }
        final int[] location = new int[2];
        getLocationOnScreen(location);
        setZoom(_zoom * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1], false);
        _needsSettle = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        float zoom = _zoom;
        if (Math.abs(zoom - _defaultZoom) <= _defaultZoom * ZOOM_SNAP_FRACTION)
        {
            zoom = _defaultZoom;
        }
        setZoom(zoom, detector.getFocusX() - location[0], detector.getFocusY() - location[1], true);
        DpsLog.v(DpsLogCategory.GESTURE, "ScrollView2D zoom %f", _zoom);
        settle(0, 0);
    }

    /**
     * What the central gesture handling drives: scrolling within the content, flings and page
     * turns, taps (offered to the ScrollView2DGestureListener first) and double-tap zoom.
     */
    private final class GestureHandler extends OnGestureListener.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            _needsSettle = false;
            if (isAnimating())
            {
                stopAnimation();
                _needsSettle = true;
            }
            return false;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
        {
            if (!_scrollingEnabled || delta == null)
            {
                return null;
            }
            final int takeX = takeable(delta.x, getScrollX(), getMaxScrollX(), _overscrollX);
            final int takeY = takeable(delta.y, getScrollY(), getMaxScrollY(), _overscrollY);
            if (takeX == 0 && takeY == 0)
            {
                return null;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.delta.set(takeX, takeY);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D offset, OnGestureListener.Vector2D max,
                                                   OnGestureListener.ScrollDescriptor descriptor)
        {
            int dx = offset.x;
            int dy = offset.y;
            if (max != null)
            {
                dx = limitTo(dx, max.x);
                dy = limitTo(dy, max.y);
            }
            OnGestureListener.Vector2D used = moveBy(dx, dy);
            if (descriptor != null)
            {
                descriptor.consumed.set(used.x, used.y);
            }
            reportScrollIfChanged();
            return used;
        }

        private int limitTo(int value, int limit)
        {
            if (Integer.signum(value) != Integer.signum(limit))
            {
                return 0;
            }
            return value > 0 ? Math.min(value, limit) : Math.max(value, limit);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Finger velocity; the content scrolls the other way.
            return fling(-velocityX, -velocityY);
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            if (_needsSettle && _scroller.isFinished())
            {
                settle(0, 0);
            }
            else if (_overscrollScroller.isFinished())
            {
                springBack();
            }
            _needsSettle = false;
            return false;
        }

        @Override
        public void onCancel()
        {
            onUp(null);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if (_gestureListener != null && _gestureListener.onDoubleTap(event))
            {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled)
            {
                return false;
            }

            final int[] location = new int[2];
            getLocationOnScreen(location);
            final float zoom = _zoom > _defaultZoom + ZOOM_EPSILON ? _defaultZoom : Math.min(_maxZoom, _defaultZoom * DOUBLE_TAP_ZOOM);
            stopAnimation();
            setZoom(zoom, event.getRawX() - location[0], event.getRawY() - location[1], true);
            settle(0, 0);
            return true;
        }
    }

    /**
     * Lays its children out at their RelativeLayout margins and sizes (content units) times the
     * scale.
     */
    private static final class ContentView extends ViewGroup
    {
        private float _scale = 1f;

        ContentView(Context context)
        {
            super(context);
        }

        void setScale(float scale)
        {
            if (scale != _scale)
            {
                _scale = scale;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE)
                {
                    continue;
                }
                final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                final int left = Math.round(params.leftMargin * _scale);
                final int top = Math.round(params.topMargin * _scale);
                child.measure(childSpec(params.width, params.leftMargin, left, width),
                        childSpec(params.height, params.topMargin, top, height));
            }
        }

        private int childSpec(int size, int margin, int scaledMargin, int parentSize)
        {
            if (size >= 0)
            {
                return MeasureSpec.makeMeasureSpec(Math.max(0, Math.round((margin + size) * _scale) - scaledMargin), MeasureSpec.EXACTLY);
            }
            final int available = Math.max(0, parentSize - scaledMargin);
            return MeasureSpec.makeMeasureSpec(available, size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE)
                {
                    continue;
                }
                final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                final int left = Math.round(params.leftMargin * _scale);
                final int top = Math.round(params.topMargin * _scale);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
        {
            return params instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params)
        {
            return params instanceof MarginLayoutParams
                    ? new RelativeLayout.LayoutParams((MarginLayoutParams) params)
                    : new RelativeLayout.LayoutParams(params);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
        {
            return new RelativeLayout.LayoutParams(getContext(), attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams()
        {
            return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        public boolean shouldDelayChildPressedState()
        {
            return false;
        }
    }
}
