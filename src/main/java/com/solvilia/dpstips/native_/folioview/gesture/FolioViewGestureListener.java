package com.solvilia.dpstips.native_.folioview.gesture;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central gesture listener of the reader. FolioActivity feeds every touch that no view consumed
 * into FolioViewGestureDetector, and web views replay the touches they do not want, with raw screen
 * coordinates. On each down this listener finds, from the root view, the views under the raw touch
 * point that take part in gestures (HasOnGestureListener, HasOnDoubleTapListener,
 * OnScaleGestureListener), innermost first, and hands them the gesture:
 * <ul>
 * <li>down, up, show press and long press go to every view found;</li>
 * <li>taps go innermost first until one returns true; an unhandled tap goes to the listener set
 * with setUnhandledOnDoubleTapListener (the HUD toggle);</li>
 * <li>scroll movement goes innermost first: a view that can scroll takes what it can and the rest
 * passes outward (article, then folio). A paging scroller left between two pages takes the
 * movement first until it is back on a page edge;</li>
 * <li>a pinch goes to the innermost view under the focus point that accepts onScaleBegin.</li>
 * </ul>
 * The first scroll of a gesture locks it to one axis when it is clearly horizontal or vertical.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    private enum ScrollAxis { UNDECIDED, FREE, HORIZONTAL, VERTICAL }

    /**
     * A movement is locked to one axis when it is this many times longer along it than across it.
     */
    private static final float AXIS_LOCK_RATIO = 2f;

    private WeakReference<View> _root = new WeakReference<View>(null);
    private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

    /**
     * Views under the last down, innermost first. Kept after the finger lifts, because the single
     * tap is confirmed later.
     */
    private List<View> _targets = Collections.emptyList();
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    private ScrollAxis _scrollAxis = ScrollAxis.UNDECIDED;
    private float _scrollRemainderX = 0;
    private float _scrollRemainderY = 0;
    /**
     * Raw minus event coordinates of the last down, used to place the pinch focus on the screen.
     */
    private float _rawOffsetX = 0;
    private float _rawOffsetY = 0;

    @Inject
    public FolioViewGestureListener()
    {
    }

    /**
     * Sets the view whose tree is searched for gesture targets, usually the activity's content view.
     */
    public void setRoot(View root)
    {
        _root = new WeakReference<View>(root);
        _targets = Collections.emptyList();
        _scaleTarget = null;
    }

    public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener)
    {
        _unhandledOnDoubleTapListener = listener;
    }

    //----------------------------------------------------------------------------------------------
    // Hit testing
    //----------------------------------------------------------------------------------------------

    private List<View> findTargets(float rawX, float rawY)
    {
        List<View> targets = new ArrayList<View>();
        View root = _root.get();
        if (root != null && isActingVisible(root))
        {
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            float x = rawX - location[0];
            float y = rawY - location[1];
            if (x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight())
            {
                collectTargets(root, x, y, targets);
            }
        }
        return targets;
    }

    /**
     * Adds the targets under (x, y), given in the view's own coordinates, innermost first. Children
     * are tried from the top one down; the first child whose subtree holds a target ends the search,
     * as a consumed touch would in a normal dispatch. Returns true when anything was added.
     */
    private boolean collectTargets(View view, float x, float y, List<View> targets)
    {
        boolean found = false;
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            float[] point = new float[2];
            for (int i = group.getChildCount() - 1; i >= 0 && !found; i--)
            {
                View child = group.getChildAt(i);
                if (!isActingVisible(child))
                {
                    continue;
                }

                point[0] = x + group.getScrollX() - child.getLeft();
                point[1] = y + group.getScrollY() - child.getTop();
                Matrix matrix = child.getMatrix();
                if (!matrix.isIdentity())
                {
                    Matrix inverse = new Matrix();
                    if (!matrix.invert(inverse))
                    {
                        continue;
                    }
                    inverse.mapPoints(point);
                }

                if (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight())
                {
                    found = collectTargets(child, point[0], point[1], targets);
                }
            }
        }

        if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
                || view instanceof ScaleGestureDetector.OnScaleGestureListener)
        {
            targets.add(view);
            found = true;
        }
        return found;
    }

    private static boolean isActingVisible(View view)
    {
        if (view instanceof VisibilityOverrider)
        {
            return ((VisibilityOverrider) view).actingVisible();
        }
        return view.getVisibility() == View.VISIBLE;
    }

    private static OnGestureListener gestureListenerOf(View view)
    {
        return view instanceof HasOnGestureListener ? ((HasOnGestureListener) view).getOnGestureListener() : null;
    }

    private static GestureDetector.OnDoubleTapListener doubleTapListenerOf(View view)
    {
        return view instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) view).getOnDoubleTapListener() : null;
    }

    //----------------------------------------------------------------------------------------------
    // GestureDetector.OnGestureListener
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent event)
    {
        _rawOffsetX = event.getRawX() - event.getX();
        _rawOffsetY = event.getRawY() - event.getY();
        _targets = findTargets(event.getRawX(), event.getRawY());
        _scrollAxis = ScrollAxis.UNDECIDED;
        _scrollRemainderX = 0;
        _scrollRemainderY = 0;

        DpsLog.v(DpsLogCategory.GESTURE, "onDown [%f, %f]: %d targets", event.getRawX(), event.getRawY(), _targets.size());

        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener != null)
            {
                listener.onDown(event);
            }
        }
        // Always claimed, so the detector goes on delivering this gesture.
        return true;
    }

    /**
     * Called by FolioViewGestureDetector when the last finger lifts, after any fling.
     */
    public boolean onUp(MotionEvent event)
    {
        boolean handled = false;
        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener != null)
            {
                handled |= listener.onUp(event);
            }
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener != null)
            {
                listener.onShowPress(event);
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener != null)
            {
                listener.onLongPress(event);
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener != null && listener.onSingleTapUp(event))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (_scrollAxis == ScrollAxis.UNDECIDED)
        {
            float dx = e1 != null ? Math.abs(e2.getRawX() - e1.getRawX()) : Math.abs(distanceX);
            float dy = e1 != null ? Math.abs(e2.getRawY() - e1.getRawY()) : Math.abs(distanceY);
            if (dx > dy * AXIS_LOCK_RATIO)
            {
                _scrollAxis = ScrollAxis.HORIZONTAL;
            }
            else if (dy > dx * AXIS_LOCK_RATIO)
            {
                _scrollAxis = ScrollAxis.VERTICAL;
            }
            else
            {
                _scrollAxis = ScrollAxis.FREE;
            }
        }

        // Whole pixels are handed on; the fractions are carried to the next event.
        float moveX = _scrollAxis == ScrollAxis.VERTICAL ? 0 : distanceX + _scrollRemainderX;
        float moveY = _scrollAxis == ScrollAxis.HORIZONTAL ? 0 : distanceY + _scrollRemainderY;
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D((int) moveX, (int) moveY);
        _scrollRemainderX = moveX - remaining.x;
        _scrollRemainderY = moveY - remaining.y;

        if (isZero(remaining))
        {
            return false;
        }
        final OnGestureListener.Vector2D movement = new OnGestureListener.Vector2D(remaining);

        // A paging scroller between two pages is brought back to a page edge before anything
        // inside it moves; the outermost goes first.
        for (int i = _targets.size() - 1; i >= 0 && !isZero(remaining); i--)
        {
            View view = _targets.get(i);
            if (view instanceof ScrollView2D)
            {
                OnGestureListener.Vector2D used = ((ScrollView2D) view).scrollTowardsChunkEdge(remaining);
                remaining.x -= used.x;
                remaining.y -= used.y;
            }
        }

        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener == null)
            {
                continue;
            }
            if (isZero(remaining))
            {
                // Still told about the movement (a pressed button lets go), but nothing is left
                // to scroll.
                listener.canScroll(new OnGestureListener.Vector2D(movement));
                continue;
            }

            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(remaining));
            if (descriptor != null)
            {
                OnGestureListener.Vector2D used = listener.doScroll(new OnGestureListener.Vector2D(remaining), descriptor.delta, descriptor);
                if (used != null)
                {
                    remaining.x -= used.x;
                    remaining.y -= used.y;
                }
            }

            // The view may hold back part of what is left from the views around it.
            OnGestureListener.Vector2D allowed = listener.allowScroll(remaining);
            if (allowed == null)
            {
                remaining = new OnGestureListener.Vector2D(0, 0);
            }
            else
            {
                remaining = new OnGestureListener.Vector2D(allowed);
            }
        }

        // What nobody could scroll stretches the innermost scroller that allows overscrolling.
        if (!isZero(remaining))
        {
            for (View view : _targets)
            {
                if (view instanceof ScrollView2D && ((ScrollView2D) view).overscrollBy(remaining.x, remaining.y))
                {
                    break;
                }
            }
        }
        return true;
    }

    private static boolean isZero(OnGestureListener.Vector2D vector)
    {
        return vector.x == 0 && vector.y == 0;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        float flingX = _scrollAxis == ScrollAxis.VERTICAL ? 0 : velocityX;
        float flingY = _scrollAxis == ScrollAxis.HORIZONTAL ? 0 : velocityY;
        // Every scroller that moved in this gesture settles from the same fling.
        boolean handled = false;
        for (View view : _targets)
        {
            OnGestureListener listener = gestureListenerOf(view);
            if (listener != null)
            {
                handled |= listener.onFling(e1, e2, flingX, flingY);
            }
        }
        return handled;
    }

    //----------------------------------------------------------------------------------------------
    // GestureDetector.OnDoubleTapListener
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        for (View view : _targets)
        {
            GestureDetector.OnDoubleTapListener listener = doubleTapListenerOf(view);
            if (listener != null && listener.onSingleTapConfirmed(event))
            {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        for (View view : _targets)
        {
            GestureDetector.OnDoubleTapListener listener = doubleTapListenerOf(view);
            if (listener != null && listener.onDoubleTap(event))
            {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(event);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        for (View view : _targets)
        {
            GestureDetector.OnDoubleTapListener listener = doubleTapListenerOf(view);
            if (listener != null && listener.onDoubleTapEvent(event))
            {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(event);
    }

    //----------------------------------------------------------------------------------------------
    // ScaleGestureDetector.OnScaleGestureListener
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        _scaleTarget = null;
        List<View> targets = findTargets(detector.getFocusX() + _rawOffsetX, detector.getFocusY() + _rawOffsetY);
        for (View view : targets)
        {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener)
            {
                ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) view;
                if (listener.onScaleBegin(detector))
                {
                    _scaleTarget = listener;
                    break;
                }
            }
        }
        return _scaleTarget != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (_scaleTarget != null)
        {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }
}
