/*
 * Overlay action carrying a state name alongside its inherited target.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
	public String state;
	
	public ChangeStateOverlayAction()
	{
	}
}
