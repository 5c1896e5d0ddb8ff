/*
 * Uses the video start events cached by the stop monitor to fill in later video events. Engagement
 * type is copied onto events for a monitored video, and milestone events are built from the cached
 * start. Stops still go through the parent's stop handling.
 */
package com.solvilia.dpstips.native_.analytics.overlays.monitors;

import com.solvilia.dpstips.native_.analytics.AnalyticsEventHelper;
import com.solvilia.dpstips.native_.analytics.TrackEvent;
import com.solvilia.dpstips.native_.analytics.TrackEventType;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    public TrackEvent updateEventFromStart(TrackEvent trackEvent) {
        // Non-video events, and videos with no cached start, come back unchanged; the same object
        // is returned either way, modified in place.
        if (trackEvent.overlayType == OverlayType.VIDEO) {
            if (_overlayStartEvents.containsKey(trackEvent.overlayName)) {
                TrackEvent cachedTrackEvent = _overlayStartEvents.get(trackEvent.overlayName);
                trackEvent.engagementType = cachedTrackEvent.engagementType;
            }
        }
        return trackEvent;
    }

    /**
     * Because the returned object is the cached one, a caller that changes it also changes the
     * start event later used for the stop.
     */
    public TrackEvent getMilestoneVideoEvent(String overlayName, TrackEventType trackEventType, TrackEvent currentTrackEvent) {
        TrackEvent milestoneTrackEvent;
        if (!_overlayStartEvents.containsKey(overlayName)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayName);
            // Callers get null when no start was cached for the overlay.
            milestoneTrackEvent = null;
        } else {
            // Reuses the cached start event itself: its types are replaced, and it stays in the
            // map for later milestones and the stop. Network and orientation are taken from the
            // given current event.
            milestoneTrackEvent = _overlayStartEvents.get(overlayName);
            milestoneTrackEvent.eventTypes.clear();
            milestoneTrackEvent.eventTypes.add(trackEventType);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(milestoneTrackEvent, currentTrackEvent);
        }
        return milestoneTrackEvent;
    }
}
