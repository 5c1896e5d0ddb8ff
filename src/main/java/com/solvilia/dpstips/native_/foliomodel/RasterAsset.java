/*
 * Asset subtype for raster images, adding nothing to the URI and size.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
	public RasterAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}
