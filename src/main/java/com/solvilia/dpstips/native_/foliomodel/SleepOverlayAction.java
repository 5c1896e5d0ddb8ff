/*
 * Action holding a wait time in milliseconds, zero by default.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class SleepOverlayAction extends OverlayAction
{
	public int timeInMs = 0;

}
