/*
 * Geometry helpers that fit a PDF asset's crop box into a virtual device area. They scale sizes by
 * a factor and compute the overlay rectangle from a scaling behavior and justification. They also
 * clip that rectangle to a viewport and give it back in overlay-local coordinates, and find a
 * factor that fits the asset's larger side to the maximum bitmap size.
 * calculateOverlaySrcRectClippedToViewport takes its origin from calculateOverlayRect through
 * calculateOverlayOffset.
 */
package com.solvilia.dpstips.native_.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HorizontalJustification;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.ScalingBehavior;
import com.solvilia.dpstips.native_.foliomodel.VerticalJustification;
import com.solvilia.dpstips.native_.image.BitmapFactory;

public class PdfUtils
{
    
    /**
     * Take the original size, and return
     * the scaled size.
     */
    public static Dimension calScaledSize(
            Dimension originalSize,
            double scalingFactor)
    {
        // Each side is rounded half up; 100x50 at 1.5 gives 150x75.
        return new Dimension(
                    (int)Math.round((double)originalSize.width * scalingFactor),
                    (int)Math.round((double)originalSize.height * scalingFactor)
                );
    }
        
    /**
     * Calculate the location of the asset on the virtual device
     * given the input argument specifying the scaling and justification behaviours.
     */
    public static Rect calculateOverlayRect(
            Dimension virtualSize,
            Dimension cropBoxSize,
            ScalingBehavior scalingBehavior,
            double scalingFactor,
            VerticalJustification verticalJustification,
            HorizontalJustification horizontalJustification) {
        // Stays null, after logging, when either size is null or isNull.
        Rect rect = null;
        
        if (virtualSize == null || virtualSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }
        else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");            
        }
        else {
            double xScale = (double)virtualSize.width / cropBoxSize.width;
            double yScale = (double)virtualSize.height / cropBoxSize.height;
            
            // ISOMORPHIC uses the smaller ratio for both axes to keep the aspect ratio.
            // ANISOMORPHIC stretches each axis to its own ratio. Any other behavior uses the given
            // scalingFactor for both. For example, virtual 1024x768 and crop 512x512 give ratios
            // 2.0 and 1.5; isomorphic picks 1.5, so the box is 768x768.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                xScale = scalingFactor = Math.min(xScale, yScale);                
            }
            else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC){
                scalingFactor = yScale;
            }
            else {
                xScale = scalingFactor;
            }
        
            // Clamping to the virtual size keeps both offsets below non-negative.
            int boxWidth = (int) Math.min(Math.round(xScale * cropBoxSize.width), virtualSize.width);
            int boxHeight = (int) Math.min(Math.round(scalingFactor * cropBoxSize.height), virtualSize.height);
            
            int topOffset;
            int leftOffset;
            // Null or any other value is centered; in the 1024x768 example, a 768-wide box gets a
            // left offset of (1024-768)/2 = 128.
            if (verticalJustification == VerticalJustification.TOP) {
                topOffset = 0;
            }
            else if (verticalJustification == VerticalJustification.BOTTOM) {
                topOffset = (virtualSize.height - boxHeight);
            }
            else // CENTERED
            {
                topOffset = (virtualSize.height - boxHeight) / 2;
            }
        
            if (horizontalJustification == HorizontalJustification.LEFT) {
                leftOffset = 0;
            }
            else if (horizontalJustification == HorizontalJustification.RIGHT) {
                leftOffset = (virtualSize.width - boxWidth);            
            }
            else // CENTERED
            {
                leftOffset = (virtualSize.width - boxWidth) / 2;                
            }
            
            // Rect takes left, top, right and bottom, so right and bottom are the offsets plus the
            // box size.
            rect = new Rect(leftOffset, topOffset, leftOffset + boxWidth, topOffset + boxHeight);
        }
        
        return rect;
    }

    /**
     * Start with the default origin and scale from calculateOverlayRect.
     * Now, instead adjust the inputs for possible intersection with the
     * virtual device.
     *  
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(
        Dimension virtualDimension, Dimension cropBoxSize, Rect viewport, ScalingBehavior scalingBehavior, double scalingFactor,
            VerticalJustification verticalJustification, HorizontalJustification horizontalJustification)
    {
        // Sizes use the scalingFactor argument directly for both axes, even where
        // calculateOverlayRect would replace it for its offset.
        int width = (int)Math.round(cropBoxSize.width * scalingFactor);
        int height = (int)Math.round(cropBoxSize.height * scalingFactor);

        
        Rect ret = new Rect(0, 0, width, height);
        Point offset = PdfUtils.calculateOverlayOffset(virtualDimension, cropBoxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
        ret.offset(offset.x, offset.y);
        
        if (viewport != null && !viewport.isEmpty())
        {
            // Android's Rect.intersect leaves ret unchanged when there is no overlap.
            ret.intersect(viewport);
        }
        
        // subtract the canvas offset (adjusted if necessary)
        //
        if (offset !=null) {
            // Shifts back into overlay-local coordinates. Offset (128,0), viewport (0,0,600,768)
            // and rect (128,0,896,768) intersect to (128,0,600,768), which becomes (0,0,472,768).
            int left = (ret.left >= offset.x) ? (ret.left - offset.x) : ret.left;
            int top = (ret.top >= offset.y) ? (ret.top - offset.y) : ret.top;
            ret.set(left, top, left + ret.width(), top + ret.height());            
        }
        
        return ret;
    }
    
    /**
     * Scaling factor that fits the larger side of the asset
     * to the maximum bitmap size.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset exportedPdfAsset)
    {
        // 1.0 is returned for a null asset or one whose size isNull.
        float ret = 1.0f;
        if (exportedPdfAsset != null && !exportedPdfAsset.size.isNull())
        {
            int cropBoxMaxSize = Math.max(exportedPdfAsset.size.width, exportedPdfAsset.size.height);
            // Divides by the larger side, so an asset of 1000x2000 gets MAX_BITMAP_SIZE / 2000.
            ret = BitmapFactory.MAX_BITMAP_SIZE / (float)cropBoxMaxSize;
        }
        return ret;
    }

    /**
     * Returns the top-left corner of the overlay rect.
     */
    private static Point calculateOverlayOffset(
            Dimension virtualDimension, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scalingFactor,
                VerticalJustification verticalJustification, HorizontalJustification horizontalJustification)
    {
        // The returned point is the top-left corner of the justified overlay rectangle.
        Rect r = PdfUtils.calculateOverlayRect(virtualDimension, cropBoxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
        return new Point(r.left, r.top);
    }
        
    /**
     * Public mutable static switches that any caller can change at runtime.
     */
    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;
}
