/*
 * Base for overlay assets, holding a URI and an optional size.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public abstract class Asset
{
	public Uri uri;
	public Dimension size;
	
	public Asset(Uri uri, Dimension size)
	{
		// Checked only when assertions are enabled; otherwise a null URI is stored.
		assert(uri != null);
		this.uri = uri;
		this.size = size;
	}
}
