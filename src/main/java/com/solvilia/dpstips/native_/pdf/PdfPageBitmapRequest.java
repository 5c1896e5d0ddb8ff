/*
 * Mutable parameter set for one page render. MuPdfDocument.getPageBitmapSync reads pageNum,
 * zoomLevel, declaredSize, srcRect and isOverlay from it.
 */
package com.solvilia.dpstips.native_.pdf;

import android.graphics.Rect;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HorizontalJustification;
import com.solvilia.dpstips.native_.foliomodel.ScalingBehavior;
import com.solvilia.dpstips.native_.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest
{
    public String filePath = null;
    /**
     * Defaults to -1 for unset; srcRect and declaredSize default to null and must be set before
     * getPageBitmapSync, which dereferences both.
     */
    public int pageNum = -1;
    /**
     * 1.0 leaves the declared page size unscaled; the float literal is widened to double.
     */
    public double zoomLevel = 1.0f;
    public double anchorZoomLevel = 1.0f;
    public Rect srcRect = null; // (rendered rect)
    public Dimension declaredSize = null;
    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public boolean isOverlay = false;
    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
