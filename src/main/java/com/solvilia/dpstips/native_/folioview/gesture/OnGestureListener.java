/*
 * Defines the callbacks a gesture-handling view uses to ask a listener about scrolling and to
 * report touch events, plus an adapter with empty defaults. Scrolling goes through three calls
 * that take and return Vector2D offsets: canScroll reports a ScrollDescriptor, allowScroll may
 * change the requested delta, and doScroll gets the current offset, the maximum and the
 * descriptor. SimpleOnGestureListener lets a subclass override only the callbacks it needs.
 */
package com.solvilia.dpstips.native_.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener
{
    /**
     * The copy constructor builds a new object from another's x and y, so changing the copy leaves
     * the source unchanged.
     */
    class Vector2D extends Point
    {

        public Vector2D(int x, int y)
        {
            super(x, y);
        }

        public Vector2D(Vector2D p)
        {
            super(p.x, p.y);
        }
    }

    /**
     * Both vectors start at zero rather than null, so a caller can write into consumed and delta
     * right after construction.
     */
    class ScrollDescriptor
    {

        public ScrollDescriptor()
        {
            consumed = new Vector2D(0, 0);
            delta = new Vector2D(0, 0);
        }

        public Vector2D consumed;
        public Vector2D delta;
    }

    public class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener
    {

        /**
         * Null is the default answer here, allowScroll passes the delta through unchanged, and
         * doScroll also returns null; every event callback returns false or does nothing.
         */
        public ScrollDescriptor canScroll(Vector2D delta)
        {
            return null;
        }

        public Vector2D allowScroll(Vector2D delta)
        {
            return delta;
        }

        public Vector2D doScroll(Vector2D scrollOffset, Vector2D maxOffset, ScrollDescriptor scrollDescriptor)
        {
            return null;
        }


        public void onCancel()
        {
        }

        public boolean onDown(MotionEvent event)
        {
            return false;
        }


        public boolean onUp(MotionEvent event)
        {
            return false;
        }


        public void onShowPress(MotionEvent event)
        {
        }


        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            return false;
        }


        public boolean onDoubleTap(MotionEvent event)
        {
            return false;
        }


        public boolean onDoubleTapEvent(MotionEvent event)
        {
            return false;
        }


        public boolean onSingleTapUp(MotionEvent event)
        {
            return false;
        }


        public void onLongPress(MotionEvent event)
        {
        }


        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        public SimpleOnGestureListener()
        {
        }
    }


    public abstract ScrollDescriptor canScroll(Vector2D position);


    public abstract Vector2D allowScroll(Vector2D position);


    public abstract Vector2D doScroll(Vector2D position, Vector2D scrollMax, ScrollDescriptor scrollDescriptor);


    public abstract void onCancel();


    public abstract boolean onDown(MotionEvent event);


    public abstract boolean onUp(MotionEvent event);


    public abstract boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);


    public abstract void onLongPress(MotionEvent event);


    public abstract void onShowPress(MotionEvent event);


    public abstract boolean onSingleTapUp(MotionEvent event);
}
