/*
 * Asset pointing at one page of a PDF by page index.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset
{
	public int pageIndex = 0;
	
	public PdfAsset(Uri uri, int pageIndex, Dimension size)
	{
		super(uri, size);
		this.pageIndex = pageIndex;
	}
}
