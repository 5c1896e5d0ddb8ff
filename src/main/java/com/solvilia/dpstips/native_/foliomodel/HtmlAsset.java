/*
 * Asset subtype for HTML content that adds nothing to the base URI and size.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
	public HtmlAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}
