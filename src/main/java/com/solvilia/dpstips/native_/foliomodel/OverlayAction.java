/*
 * Base for single overlay actions, adding a target to the loop count.
 */
package com.solvilia.dpstips.native_.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction
{
	public String target;
	
	public OverlayAction()
	{
	}
}
