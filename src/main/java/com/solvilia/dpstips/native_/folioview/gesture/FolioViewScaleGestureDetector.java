package com.solvilia.dpstips.native_.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of the central gesture handling. Its listener is the shared
 * FolioViewGestureListener, which hands the pinch to the view under the focus point.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector
{
    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener)
    {
        super(context, listener);
        // Double-tap-and-drag zooming would compete with the double tap of the gesture detector.
        setQuickScaleEnabled(false);
    }
}
