/*
 * Extends the stop monitor so it also emits audio start and stop events, each copied from the
 * cached start event with its type replaced.
 */
package com.solvilia.dpstips.native_.analytics.overlays.monitors;

import com.solvilia.dpstips.native_.analytics.TrackEvent;
import com.solvilia.dpstips.native_.analytics.TrackEventType;
import com.solvilia.dpstips.native_.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor {

    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // Checked before super caches the event, so AUDIO_STARTED goes out only for the first
        // start of an overlay that is not already monitored.
        boolean isOverlayMonitored = isOverlayMonitored(trackEvent.overlayName);
        super.monitorOverlayStarted(trackEvent);
        if (!isOverlayMonitored) {
            trackEvent = TrackEvent.duplicateEventWithAllProperties
                    (trackEvent, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(trackEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent stopTrackEvent) {
        // Fetched before super removes it from the map; a null means no start was cached, and then
        // no audio stop is sent.
        TrackEvent cachedTrackEvent = _overlayStartEvents.get(overlayName);
        super.dispatchOverlayStoppedEvent(overlayName, stopTrackEvent);
        if (cachedTrackEvent != null) {
            TrackEvent newTrackEvent = TrackEvent.duplicateEventWithAllProperties
                    (cachedTrackEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(newTrackEvent);
        }
    }
}
