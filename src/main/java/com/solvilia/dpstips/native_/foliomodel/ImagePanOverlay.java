/*
 * Pannable image overlay data: an asset and initial viewport rectangle per orientation, plus an
 * anchor point that defaults to (0.5, 0.5).
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
	public Asset portraitAsset;
	public Asset landscapeAsset;
	public Rect portraitInitialViewport;
	public Rect landscapeInitialViewport;
	public PointF anchorPoint = new PointF(0.5f, 0.5f);
    
	public ImagePanOverlay(String id)
	{
		super(id);
	}
}
