package com.solvilia.dpstips.native_.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

/**
 * Static view helpers.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Schedules a redraw on the next animation frame where the platform has one. Safe to call
     * from any thread.
     */
    public static void postInvalidateWithCompatibility(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Converts a viewport given in the parent's coordinates into the child's coordinates, clipped
     * to the child's bounds. A null or empty parent viewport, or one that misses the child, gives
     * an empty result.
     *
     * @param childPositionInParent the child's bounds in the parent's coordinates
     * @param parentViewport        the visible part of the parent, in the parent's coordinates
     * @param outChildViewport      receives the visible part of the child, in its own coordinates
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childPositionInParent, Rect parentViewport,
                                                                         Rect outChildViewport) {
        if (parentViewport == null || parentViewport.isEmpty() || childPositionInParent == null) {
            outChildViewport.setEmpty();
            return;
        }
        outChildViewport.set(parentViewport);
        if (!outChildViewport.intersect(childPositionInParent)) {
            outChildViewport.setEmpty();
            return;
        }
        outChildViewport.offset(-childPositionInParent.left, -childPositionInParent.top);
    }
}
