package com.solvilia.dpstips.native_.analytics.overlays;

import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.model.Article;

/**
 * This tracker is exactly the same as the regular one with the exception that it protects us against
 * sending multiple start events for the same overlay. So first call of trackStart() works just
 * like the regular tracker but all subsequent calls are ignored until trackStop(), and trackStop() will
 * work only after a previous call of trackStart().
 */
public class OverlayStartTracker extends OverlayTracker {

    /**
     * True between an accepted trackStart() and the next trackStop(). Starts while it is set are
     * dropped, and so are stops while it is clear.
     */
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType type) {
        super(overlay, article, type);
    }

    @Override
    public void trackStart(boolean isAutoStarted) {
        if(!_isStartAlreadyTracked) {
            // The flag is set before delegating, so a start re-entered during super.trackStart()
            // is ignored too.
            _isStartAlreadyTracked = true;
            super.trackStart(isAutoStarted);
        }
    }

    @Override
    public void trackStop() {
        if(_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Changes the guard without sending any event. Setting it to false lets the next trackStart()
     * send again.
     */
    public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
        _isStartAlreadyTracked = isStartAlreadyTracked;
    }
}
