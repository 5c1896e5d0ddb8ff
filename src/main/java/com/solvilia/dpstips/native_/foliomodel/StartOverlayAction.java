/*
 * Start action with an option to stop at the end.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class StartOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	
	public StartOverlayAction()
	{
	}

}
