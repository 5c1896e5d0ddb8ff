/*
 * Image sequence overlay data: frame assets per orientation plus playback settings. Defaults are
 * 16 frames per second, swipe, tap and circular viewing enabled, and no autostart.
 */
package com.solvilia.dpstips.native_.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
	public boolean circularViewEnabled = true;
	public boolean swipeEnabled = true;
	public boolean tapEnabled = true;
	public float framesPerSecond = 16.0f;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	/**
	 * Defaults to 0 here, unlike the loop count of 1 in BaseOverlayAction.
	 */
	public int loopCount = 0;
	public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;
    public List<Asset> landscapeAssets;
    public List<Asset> portraitAssets;
    
	public ImageSequenceOverlay(String id)
    {
        super(id);
    }
}
