/*
 * Contract for content that accepts a scale factor with layout rect, and a scaled viewport.
 */
package com.solvilia.dpstips.native_.content;

import android.graphics.Rect;

public interface IScalableContent
{
    void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect layoutRect, boolean forceUpdate);
    void setViewportWhenScaled(Rect viewportRect, boolean forceUpdate);
}
