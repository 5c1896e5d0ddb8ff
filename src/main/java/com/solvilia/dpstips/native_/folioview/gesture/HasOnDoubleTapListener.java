package com.solvilia.dpstips.native_.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that want single and double taps from the central gesture handling. Taps
 * go to the innermost view first, and on outward until a listener returns true.
 */
public interface HasOnDoubleTapListener
{
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
