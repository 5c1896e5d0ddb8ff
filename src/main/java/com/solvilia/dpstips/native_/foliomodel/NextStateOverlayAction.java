/*
 * Action stepping through states forward or backward, as chosen at construction, with an option to
 * stop at the end.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class NextStateOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	public boolean isForwardDirection;
	
	public NextStateOverlayAction(boolean isForwardDirection)
	{
		this.isForwardDirection = isForwardDirection;
	}
}
