package com.solvilia.dpstips.native_.analytics.overlays.monitors;

import com.solvilia.dpstips.native_.analytics.AnalyticsEventHelper;
import com.solvilia.dpstips.native_.analytics.EngagementType;
import com.solvilia.dpstips.native_.analytics.TrackEvent;
import com.solvilia.dpstips.native_.analytics.TrackEventType;
import com.solvilia.dpstips.native_.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixes overlay stop events where we don't know the engagement type or placement of the overlay
 * trigger by getting the information from the last time the overlay triggered a start event.
 */
public class OverlayStopMonitor {

    /**
     * Map of start events for overlays that are currently open in the UI.
     * The structure is a map of overlay name ==> TrackEvent start event.
     * The cached event's info is used to generate the stop event. When
     * the stop event is detected it should be dispatched.
     */
    protected Map<String, TrackEvent> _overlayStartEvents;

    protected Signal.Handler<TrackEvent> _handler;

    /**
     * Name of the overlay whose stop is currently being dispatched. It is non-null only during the
     * handler call.
     */
    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<String, TrackEvent>();
    }

    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    /**
     * True only from inside the handler callback that is dispatching this overlay's stop.
     */
    public boolean shouldSendOverlayStop(String overlayName) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
    }

    public void dispatchOverlayStoppedEvents(TrackEvent trackEvent) {
        // The keys are copied because each dispatch removes its entry; iterating the live key set
        // would throw ConcurrentModificationException.
        List<String> overlayNameList = new ArrayList<String>(_overlayStartEvents.keySet());
        for (String overlayName : overlayNameList) {
            dispatchOverlayStoppedEvent(overlayName, trackEvent);
        }
    }

    /**
     * The first start wins, so repeated starts keep the original engagement type and placement.
     */
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        if (!isOverlayMonitored(trackEvent.overlayName)) {
            _overlayStartEvents.put(trackEvent.overlayName, trackEvent);
        }
    }

    public void monitorOverlayStopped(TrackEvent trackEvent) {
        // A stop for an overlay with no cached start is dropped.
        if (isOverlayMonitored(trackEvent.overlayName)) {
            dispatchOverlayStoppedEvent(trackEvent.overlayName, trackEvent);
        }
    }

    protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent stopTrackEvent) {
        TrackEvent cachedTrackEvent = _overlayStartEvents.get(overlayName);
        if (cachedTrackEvent != null) {
            // The cached start event object itself becomes the stop event. It leaves the map
            // before dispatch, so the handler already sees the overlay as unmonitored.
            cachedTrackEvent.eventTypes.clear();
            cachedTrackEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(cachedTrackEvent, stopTrackEvent);
            _overlayStartEvents.remove(overlayName);
            _currentOverlayBeingStopped = overlayName;
            _handler.onDispatch(cachedTrackEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
        EngagementType engagementType = null;
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayName);
        if (cachedEvent != null) {
            engagementType = cachedEvent.engagementType;
        }
        return engagementType;
    }
}
