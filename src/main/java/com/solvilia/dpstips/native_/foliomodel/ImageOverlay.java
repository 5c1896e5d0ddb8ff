/*
 * Image overlay data: an asset and a PDF thumbnail for each orientation. By default the background
 * is transparent, there is no scaling, alignment is centered and the PDF background is white.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay
{
	public int backgroundColor = Color.TRANSPARENT;
	public Asset landscapeAsset;
	public Asset portraitAsset;
	public Asset landscapePdfThumbnail;
	public Asset portraitPdfThumbnail;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	/**
	 * Colors are packed ARGB ints as used by android.graphics.Color.
	 */
	public int pdfBackgroundColor = Color.WHITE;
	
	public ImageOverlay(String id)
	{
		super(id);
	}
}
