/*
 * Adds video playback events to the overlay tracker, each reporting the player position along with
 * the overlay's name, stack index and screen index.
 */
package com.solvilia.dpstips.native_.analytics.overlays;

import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.model.Article;

public class VideoOverlayTracker extends OverlayTracker {

    private boolean _shouldSendVideoStart = true;

    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
    }

    public void trackVideoStart(int currentPosition, int duration) {
        // The flag lets only the first start after construction or after a stop be sent, so
        // repeated starts during one playback are dropped; trackVideoStop re-arms it.
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex,
                    currentPosition, duration);
        }
    }

    public void trackVideoStop(int currentPosition) {
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex,
                currentPosition);
    }

    /**
     * Pause and resume are sent on every call, unlike start.
     */
    public void trackVideoPause(int currentPosition) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex,
                currentPosition);
    }

    public void trackVideoResume(int currentPosition) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex,
                currentPosition);
    }
}
