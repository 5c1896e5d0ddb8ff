package com.solvilia.dpstips.native_.folioview.gesture;

/**
 * Implemented by views that take part in the central gesture handling. FolioViewGestureListener
 * finds them under the touch point and hands them the gesture through the returned listener.
 */
public interface HasOnGestureListener
{
    OnGestureListener getOnGestureListener();
}
