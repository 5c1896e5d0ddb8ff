/*
 * Root of all overlay actions and action groups, carrying a loop count that defaults to one.
 */
package com.solvilia.dpstips.native_.foliomodel;

public abstract class BaseOverlayAction
{
	public int loopCount = 1;
}
