/*
 * Stop action with no fields beyond its target and loop count.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class StopOverlayAction extends OverlayAction
{
	public StopOverlayAction()
	{
	}
}
