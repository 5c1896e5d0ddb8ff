/*
 * Action carrying a link URI with flags for asking confirmation and opening inside the app, all
 * set through the constructor.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction
{
	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;

	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}
