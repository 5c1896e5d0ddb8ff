/*
 * Hyperlink overlay data: link URI and description, confirmation and open-in-application flags
 * (both off by default), and up- and down-state asset URIs.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
	public Uri uri;
	public String uriDescription;
	public boolean requestNavigationConfirmation = false;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	public boolean openInApplication = false;
	
	public HyperlinkOverlay(String id)
	{
		super(id);
	}
}
