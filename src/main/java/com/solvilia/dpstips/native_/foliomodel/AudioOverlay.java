/*
 * Audio overlay data: the sound URI, play and pause assets per orientation, and autostart and
 * background-playback settings, with the asset lists starting null.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
	public Uri uri;
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean continuePlayingInBackground = false;
	
    public AudioOverlay(String id)
    {
        super(id);
    }
}
