/*
 * Slideshow playback action whose defaults are a 2000 ms delay, forward direction, no stop at end
 * and no toggling.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
