/*
 * Tracks which analytics overlays are open so their stop events can be sent later. Each start or
 * stop TrackEvent is routed by overlay type to one of six per-type sub-monitors, while hyperlink
 * starts, which never get a stop of their own, are cached here. A FolioPosition holds the folio,
 * stack and screen last seen. When a content view moves away from it, or the app or folio activity
 * closes, stops for the cached hyperlinks and for five of the sub-monitors go out through the
 * shared handler. initWithHandler must run before any other monitor call, because it creates the
 * cache and the sub-monitors.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.analytics.overlays.monitors.AudioOverlayMonitor;
import com.solvilia.dpstips.native_.analytics.overlays.monitors.OverlayStopMonitor;
import com.solvilia.dpstips.native_.analytics.overlays.monitors.VideoOverlayMonitor;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * does all the hardwork of keeping track of which overlays need end events, etc.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {

    /**
     * Left empty so the injector can build the instance; it cannot track anything until
     * initWithHandler supplies the handler.
     */
    @Inject
    public AnalyticsOverlayTrackingMonitor() {

    }

    /**
     * Takes effect only while _handler is still null, so later calls cannot swap the handler or
     * rebuild the sub-monitors. Every other method here relies on the list and monitors created
     * inside.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;

            // for all the overlays that have only start (no stop) we just keep track of the event.
            // when we get an appStop or a position change (horizontal or vertical), all the overlay
            // stop events are sent for these
            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();

            // All sub-monitors share one handler, so stops of every type reach the same
            // dispatcher.
            _slideshowMonitor = new OverlayStopMonitor(_handler);
            _videoMonitor = new VideoOverlayMonitor(_handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(_handler);
            _webMonitor = new OverlayStopMonitor(_handler);
            _imageSequenceMonitor = new OverlayStopMonitor(_handler);
            _audioMonitor = new AudioOverlayMonitor(_handler);
        }
    }

    /**
     * Returns the video monitor with its concrete type, which is why that field is not declared as
     * OverlayStopMonitor like the others.
     */
    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    /**
     * Sets the position from this event if none has been recorded yet, then routes the event by
     * overlayType. Unlisted types are ignored, and overlayType must not be null, since switching
     * on a null enum throws.
     */
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // the type of event dictates the format of the stop, so monitor it accordingly
        _currentPosition.setPositionIfNeeded(trackEvent);
        switch (trackEvent.overlayType) {
            case HYPERLINK:
                // Hyperlinks get no stop event of their own, so the start event object is kept
                // here and later turned into the stop.
                _startOnlyOverlayEvents.add(trackEvent);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(trackEvent);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(trackEvent);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(trackEvent);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(trackEvent);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(trackEvent);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(trackEvent);
                break;

        }
    }

    /**
     * HYPERLINK is not handled here because its stop is generated only by
     * dispatchOverlayStoppedEvents.
     */
    public void monitorOverlayStopped(TrackEvent trackEvent) {
        switch (trackEvent.overlayType) {
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(trackEvent);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(trackEvent);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(trackEvent);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(trackEvent);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(trackEvent);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(trackEvent);
                break;
        }
    }

    /**
     * A different folio or stack always counts as a move, but a different screen counts only in a
     * HORIZONTAL layout. For example, with the position at stack A screen 1, a view of stack A
     * screen 2 leaves overlays running in a vertical layout but stops them in a horizontal one.
     * After a reset the stored ids are null, so the next view never matches and is treated as a
     * move.
     */
    public void monitorContentView(TrackEvent trackEvent) {
        // check for position change
        if (!_currentPosition.isSameStackAs(trackEvent)
                || (trackEvent.folioLayoutType == LayoutType.HORIZONTAL
                && !_currentPosition.isSameScreenAs(trackEvent))) {
            // its a position change, so send all the end events for overlay monitors that
            // dont have custom end events, then update our position
            dispatchOverlayStoppedEvents(trackEvent);
            // The position is updated only after dispatching, so the stops go out before the new
            // position is recorded.
            _currentPosition.setPositionFrom(trackEvent);
        }
    }

    /**
     * Stops everything and replaces the position, so the next content view is treated as a move
     * and the next overlay start can record a fresh position.
     */
    public void monitorAppClose(TrackEvent trackEvent) {
        // any time the app goes away, all overlays should stop
        dispatchOverlayStoppedEvents(trackEvent);
        _currentPosition = new FolioPosition();  // keep the position current
    }

    /**
     * Performs the same sweep and reset as monitorAppClose, here for the folio activity ending.
     */
    public void monitorFolioActivityIsFinishing(TrackEvent trackEvent) {
        // any time the activity is going away, all overlays should stop
        dispatchOverlayStoppedEvents(trackEvent);
        _currentPosition = new FolioPosition();
    }

    /**
     * Cached hyperlink starts are sent first, then the sub-monitors are told in turn, each
     * receiving the current event for stack information.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent eventForStackInfo) {
        // gen the events based off the exist start events
        for (TrackEvent existingStartEvent : _startOnlyOverlayEvents) {
            // The cached start object itself becomes the stop: its event types are replaced with
            // FOLIO_OVERLAY_STOP, and AnalyticsEventHelper updates it from the current event
            // before it is dispatched.
            existingStartEvent.eventTypes.clear();
            existingStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(existingStartEvent,
                    eventForStackInfo);
            _handler.onDispatch(existingStartEvent);
        }
        // Clearing after the loop means each hyperlink stop is sent once, and hyperlink engagement
        // lookups return null from then on.
        _startOnlyOverlayEvents.clear();

        // tell the other monitors to dispatch the proper events
        _slideshowMonitor.dispatchOverlayStoppedEvents(eventForStackInfo);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(eventForStackInfo);
        _webMonitor.dispatchOverlayStoppedEvents(eventForStackInfo);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(eventForStackInfo);
        // The video monitor is not part of this sweep.
        _audioMonitor.dispatchOverlayStoppedEvents(eventForStackInfo);
    }

    /**
     * Asks the matching sub-monitor by overlayName; HYPERLINK and unlisted types give false even
     * when a hyperlink start is cached.
     */
    public boolean isOverlayMonitored(TrackEvent trackEvent) {
        boolean answer = false;
        switch (trackEvent.overlayType) {
            case WEBVIEW:
                answer = _webMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case SLIDESHOW:
                answer = _slideshowMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case VIDEO:
                answer = _videoMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case AUDIO:
                answer = _audioMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case IMAGE_SEQUENCE:
                answer = _imageSequenceMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case SCROLLABLE_FRAME:
                answer = _scrollableFrameMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
        }
        return answer;
    }

    public boolean shouldSendOverlayStop(TrackEvent stopEvent) {
        // Starts at true, so HYPERLINK and any type without a sub-monitor always allow a stop.
        boolean answer = true;

        switch (stopEvent.overlayType) {
            case WEBVIEW:
                answer = _webMonitor.shouldSendOverlayStop(stopEvent.overlayName);
                break;
            case SLIDESHOW:
                answer = _slideshowMonitor.shouldSendOverlayStop(stopEvent.overlayName);
                break;
            case VIDEO:
                answer = _videoMonitor.shouldSendOverlayStop(stopEvent.overlayName);
                break;
            case AUDIO:
                answer = _audioMonitor.shouldSendOverlayStop(stopEvent.overlayName);
                break;
            case IMAGE_SEQUENCE:
                answer = _imageSequenceMonitor.shouldSendOverlayStop(stopEvent.overlayName);
                break;
            case SCROLLABLE_FRAME:
                answer = _scrollableFrameMonitor.shouldSendOverlayStop(stopEvent.overlayName);
                break;
        }

        return answer;
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent trackEvent) {
        // Switches on the triggering overlay's type and looks it up by triggeringOverlayId, not by
        // the event's own overlay.
        switch(trackEvent.triggeringOverlayType) {
            case HYPERLINK:
                // for hyperlinks, we are tracking them internally, so handle it here
                EngagementType answer = null;
                // A hyperlink counts as user initiated only while its start is still cached and
                // its overlayName equals triggeringOverlayId; a null name never matches. Once a
                // position change has cleared the cache, the same id yields null.
                for(TrackEvent startEvent : _startOnlyOverlayEvents) {
                    if(startEvent.overlayName != null
                            && startEvent.overlayName.equals(trackEvent.triggeringOverlayId)) {
                        answer = EngagementType.USER_INITIATED;
                        break;
                    }
                }
                return answer;
            case SLIDESHOW:
                return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(
                        trackEvent.triggeringOverlayId);
            case VIDEO:
                return _videoMonitor.getEngagementTypeOfTriggeringOverlay(
                        trackEvent.triggeringOverlayId);
            case AUDIO:
                return _audioMonitor.getEngagementTypeOfTriggeringOverlay(
                        trackEvent.triggeringOverlayId);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(
                        trackEvent.triggeringOverlayId);
            case WEBVIEW:
                return _webMonitor.getEngagementTypeOfTriggeringOverlay(
                        trackEvent.triggeringOverlayId);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(
                        trackEvent.triggeringOverlayId);
            // Any other triggering type yields null, the same result as a hyperlink that is not
            // found.
            default:
                return null;
        }
    }

    // ------------------------------ PRIVATE CLASS ---------------------------------
    private class FolioPosition {

        /**
         * Calls equals on the event's folioFulfillmentId and stackId, so those must be non-null. A
         * position that was never set therefore never matches.
         */
        public boolean isSameStackAs(TrackEvent trackEvent) {
            return trackEvent.folioFulfillmentId.equals(folioFulfillmentId)
                    && trackEvent.stackId.equals(stackId);
        }

        public boolean isSameScreenAs(TrackEvent trackEvent) {
            // A screen match also requires the stack to match, so the same screen id in another
            // stack counts as a different screen.
            return trackEvent.screenId.equals(screenId)
                    && isSameStackAs(trackEvent);
        }

        /**
         * Overwrites all three ids, replacing any earlier position.
         */
        public void setPositionFrom(TrackEvent eventToPickStackInfoFrom) {
            folioFulfillmentId = eventToPickStackInfoFrom.folioFulfillmentId;
            stackId = eventToPickStackInfoFrom.stackId;
            screenId = eventToPickStackInfoFrom.screenId;
        }

        /**
         * A null folioFulfillmentId marks a position that has not been set. Once it is set, only
         * setPositionFrom or a new FolioPosition changes it.
         */
        public void setPositionIfNeeded(TrackEvent eventToPickStackInfoFrom) {
            if (folioFulfillmentId == null) {
                setPositionFrom(eventToPickStackInfoFrom);
            }
        }

        private String folioFulfillmentId;
        private String stackId;
        private String screenId;
    }

    // ------------------------------ PROPERTIES ------------------------------------
    private OverlayStopMonitor _slideshowMonitor;
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    /**
     * Holds an AudioOverlayMonitor through the common OverlayStopMonitor type.
     */
    private OverlayStopMonitor _audioMonitor;

    private List<TrackEvent> _startOnlyOverlayEvents;   // overlays that get only start events

    /**
     * Set once by initWithHandler and shared with every sub-monitor.
     */
    private Signal.Handler<TrackEvent> _handler = null;

    /**
     * Starts empty and is replaced, not cleared, on app close or when the activity finishes.
     */
    private FolioPosition _currentPosition = new FolioPosition();
}
