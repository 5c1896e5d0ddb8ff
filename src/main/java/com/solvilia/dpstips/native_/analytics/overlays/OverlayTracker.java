/*
 * Reports one overlay's view, start and stop analytics to TrackerService, tagged with the overlay
 * id, its type, the article's index and the screen the overlay sits on. The constructor injects
 * the two services before computing the screen index, because computeScreenIndex needs
 * FolioViewUtils. Trackers can be chained through setParent: a user-initiated start walks up the
 * chain, so each ancestor records a start naming the inner overlay that caused it, while auto
 * starts stay local. setOwnTrackingEnabled(false) silences a tracker's own start and stop events
 * but not the walk to its parent.
 */
package com.solvilia.dpstips.native_.analytics.overlays;

import android.graphics.Rect;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.EngagementType;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.model.Article;

import javax.inject.Inject;

public class OverlayTracker {

    @Inject protected TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    protected OverlayTracker _parent;
    protected boolean _ownTrackingEnabled;

    protected String _overlayName;
    protected OverlayType _overlayType;
    protected int _stackIndex;
    protected int _screenIndex;

    public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
        this._overlayName = overlay.id;
        this._overlayType = overlayType;
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();

        // Inject.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _screenIndex = computeScreenIndex(overlay, article);
    }
    
    protected int computeScreenIndex(Overlay overlay, Article article) {
        int screenIndex = 0;
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
            if (overlayBounds != null) {
                // The screen index is the page the overlay's center falls on along the scroll
                // axis: with a height of 1024 and a center y of 2600, integer division gives
                // screen 2; horizontal layouts use x and width instead.
                screenIndex = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL ?
                        overlayBounds.centerY() / folioDimensions.height :
                        overlayBounds.centerX() / folioDimensions.width;
            } else {
                // -1 marks an unknown position when bounds are missing, while smoothscrolling
                // articles keep 0.
                screenIndex =  -1;
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
            }
        }

        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Records this tracker's own user-initiated start, naming the inner overlay, then recurses to
     * each ancestor until one has no parent.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String innerOverlayName, OverlayType innerOverlayType) {
        doOwnTrackStart(false, innerOverlayName, innerOverlayType);
        if(_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(innerOverlayName, innerOverlayType);
        }
    }

    public void trackStart(boolean isAutoStarted) {
        doOwnTrackStart(isAutoStarted, null, null);
        // Auto starts are not passed up, so parents only hear of starts the user caused.
        if(_parent != null && !isAutoStarted) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean isAutoStarted, String innerOverlayName, OverlayType innerOverlayType) {
        if(_ownTrackingEnabled) {
            EngagementType engagementType = isAutoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED;
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    engagementType, innerOverlayName, innerOverlayType);
        }
    }

    public void trackStop() {
        if(_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public void setParent(OverlayTracker parent) {
        _parent = parent;
    }

    public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
        this._ownTrackingEnabled = ownTrackingEnabled;
    }
}
