/*
 * Carries a video overlay's source Uri and playback flags. By default it plays in context with
 * controls hidden, does not auto-start, allows pause and hides when playback finishes.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public Uri uri;
    public boolean playInContext = true;
    public boolean showControlsByDefault = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;

    public VideoOverlay(String id){
        super(id);
    }
}
