package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.signal.Signal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The analytics tracker behind TrackerService: turns each TrackEvent into a page or link hit of the
 * measurement SDK (through CustomAppMeasurement). It runs on the "TrackerService Thread"; the
 * monitors it feeds dispatch the events they make (app start/install/close, overlay stops, audio
 * start/stop) back into onDispatch on the same thread.
 *
 * Routing:
 * - ACTIVITY_START (and ANALYTICS_ENABLED, which stands for the activity on screen when tracking is
 *   switched on): SDK startActivity, then the start/close monitor (APP_START, APP_INSTALL).
 * - ACTIVITY_STOP: the start/close monitor (APP_CLOSE when the last activity stops), SDK stopActivity.
 * - ACTIVITY_DESTROYED of a finishing folio viewer: all open overlays are stopped.
 * - APP_CLOSE: all open overlays are stopped before the close hit.
 * - FOLIO_CONTENT_VIEW: position change check of the overlay monitor, then a page-view hit.
 * - FOLIO_OVERLAY_START: engagement taken from the triggering overlay; only the first start of an
 *   overlay is sent, and the overlay monitor remembers it for its stop.
 * - FOLIO_OVERLAY_STOP: sent when the overlay monitor dispatches it (or for types it does not
 *   watch), otherwise handed to the monitor; a stop without a start is dropped.
 * - FOLIO_VIDEO_START/STOP: engagement from the video's start; pause and resume are local and only
 *   add up the time played, sent with the stop.
 * - FOLIO_DOWNLOAD_PAUSE: sent as FOLIO_DOWNLOAD_HELPER ("Issue Download State") with its path state.
 * - Other helper events (key event0) are not sent; everything else is a link hit.
 *
 * Variables (the same numbers every hit). eVars listed by AnalyticsEventHelper.isPersistedData are
 * session values that are only overwritten, never cleared; all other eVars are cleared when an
 * event has no value for them.
 *   eVar1 event context, eVar2 publication id, eVar3 application version, eVar4 folio name,
 *   eVar5 folio fulfillment id, eVar6 stack title, eVar7 ad title, eVar8 stack id, eVar9 screen id,
 *   eVar10 overlay name, eVar11 overlay type, eVar12 engagement type, eVar13 triggering overlay id,
 *   eVar14 triggering overlay type, eVar15 purchase type, eVar16 product id, eVar17 price,
 *   eVar18 viewer version, eVar19 subscriber type, eVar20 subscriber id, eVar21 download error,
 *   eVar22 download path state, eVar23 url, eVar24 url destination, eVar25 OS version,
 *   eVar26 orientation, eVar27 network status, eVar28 segment id, eVar29 folio layout,
 *   eVar30 marketplace, eVar31 video length (s), eVar32 video offset (s), eVar33 distribution
 *   channel, eVar34 video time played (s), eVar35 content title, eVar42 viewer type,
 *   eVar51..eVar60 custom variables 1..10.
 *   prop1 event context, prop2 publication id, prop3 folio name, prop4 stack title, prop5 overlay name.
 * Page name (page hits) and link name (link hits): AnalyticsEventHelper.getOmniturePageName.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent>
{
    static final int EVAR_EVENT_CONTEXT = 1;
    static final int EVAR_PUBLICATION_ID = 2;
    static final int EVAR_APPLICATION_VERSION = 3;
    static final int EVAR_FOLIO_NAME = 4;
    static final int EVAR_FOLIO_FULFILLMENT_ID = 5;
    static final int EVAR_STACK_TITLE = 6;
    static final int EVAR_AD_TITLE = 7;
    static final int EVAR_STACK_ID = 8;
    static final int EVAR_SCREEN_ID = 9;
    static final int EVAR_OVERLAY_NAME = 10;
    static final int EVAR_OVERLAY_TYPE = 11;
    static final int EVAR_ENGAGEMENT_TYPE = 12;
    static final int EVAR_TRIGGERING_OVERLAY_ID = 13;
    static final int EVAR_TRIGGERING_OVERLAY_TYPE = 14;
    static final int EVAR_PURCHASE_TYPE = 15;
    static final int EVAR_PRODUCT_ID = 16;
    static final int EVAR_PRICE = 17;
    static final int EVAR_VIEWER_VERSION = 18;
    static final int EVAR_SUBSCRIBER_TYPE = 19;
    static final int EVAR_SUBSCRIBER_ID = 20;
    static final int EVAR_DOWNLOAD_ERROR = 21;
    static final int EVAR_DOWNLOAD_STATE = 22;
    static final int EVAR_URL = 23;
    static final int EVAR_URL_DESTINATION = 24;
    static final int EVAR_OS_VERSION = 25;
    static final int EVAR_ORIENTATION = 26;
    static final int EVAR_NETWORK_STATUS = 27;
    static final int EVAR_SEGMENT_ID = 28;
    static final int EVAR_FOLIO_LAYOUT = 29;
    static final int EVAR_MARKETPLACE = 30;
    static final int EVAR_VIDEO_LENGTH = 31;
    static final int EVAR_VIDEO_OFFSET = 32;
    static final int EVAR_DISTRIBUTION_CHANNEL = 33;
    static final int EVAR_VIDEO_TIME_PLAYED = 34;
    static final int EVAR_CONTENT_TITLE = 35;
    static final int EVAR_VIEWER_TYPE = 42;
    static final int EVAR_CUSTOM_FIRST = 51;

    static final int PROP_EVENT_CONTEXT = 1;
    static final int PROP_PUBLICATION_ID = 2;
    static final int PROP_FOLIO_NAME = 3;
    static final int PROP_STACK_TITLE = 4;
    static final int PROP_OVERLAY_NAME = 5;

    /** Link type of custom links in the measurement SDK. */
    private static final String LINK_TYPE_CUSTOM = "o";

    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
    private CustomAppMeasurement _measurement;

    /** Per video overlay: offset (s) where the current run started or resumed. */
    private final Map<String, Double> _videoRunStart = new HashMap<>();
    /** Per video overlay: seconds played so far in this playback. */
    private final Map<String, Double> _videoTimePlayed = new HashMap<>();

    @Inject
    public OmnitureTracker(AnalyticsAppStartCloseMonitor appStartCloseMonitor, AnalyticsOverlayTrackingMonitor overlayTrackingMonitor)
    {
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayTrackingMonitor = overlayTrackingMonitor;
        _appStartCloseMonitor.initWithHandler(this);
        _overlayTrackingMonitor.initWithHandler(this);
    }

    /**
     * Synchronized and re-entrant: the monitors call back in while an event is being handled.
     */
    @Override
    public synchronized void onDispatch(TrackEvent event)
    {
        if (event == null || event.eventTypes.isEmpty())
        {
            return;
        }

        try
        {
            route(event);
        }
        catch (RuntimeException e)
        {
            // A broken event must not stop the tracker thread.
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Tracking event %s failed", event.eventTypes.get(0));
        }
    }

    private void route(TrackEvent event)
    {
        final TrackEventType type = event.eventTypes.get(0);
        switch (type)
        {
            case ACTIVITY_START:
            case ANALYTICS_ENABLED:
                if (event.activity != null)
                {
                    getMeasurement().startActivity(event.activity);
                    _appStartCloseMonitor.monitorActivityStarted(event);
                }
                break;

            case ACTIVITY_STOP:
                _appStartCloseMonitor.monitorActivityStopped(event);
                getMeasurement().stopActivity();
                break;

            case ACTIVITY_DESTROYED:
                if ("folioview.FolioActivity".equals(event.activityClassName) && !event.isChangingConfigurations)
                {
                    _overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
                }
                break;

            case ACTIVITY_PAUSE:
            case ACTIVITY_RESUME:
                break;

            case APP_CLOSE:
                _overlayTrackingMonitor.monitorAppClose(event);
                sendHit(event, false);
                break;

            case FOLIO_CONTENT_VIEW:
                if (event.folioFulfillmentId != null && event.stackId != null)
                {
                    _overlayTrackingMonitor.monitorContentView(event);
                }
                sendHit(event, true);
                break;

            case FOLIO_OVERLAY_START:
                trackOverlayStart(event);
                break;

            case FOLIO_OVERLAY_STOP:
                trackOverlayStop(event);
                break;

            case FOLIO_VIDEO_START:
                _overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
                _videoTimePlayed.put(event.overlayName, 0d);
                _videoRunStart.put(event.overlayName, event.videoOffset);
                sendHit(event, false);
                break;

            case FOLIO_VIDEO_RESUME:
                _videoRunStart.put(event.overlayName, event.videoOffset);
                break;

            case FOLIO_VIDEO_PAUSE:
                addVideoTimePlayed(event);
                break;

            case FOLIO_VIDEO_STOP:
                _overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
                addVideoTimePlayed(event);
                final Double played = _videoTimePlayed.remove(event.overlayName);
                if (played != null)
                {
                    event.videoTimePlayed = played;
                }
                sendHit(event, false);
                break;

            case FOLIO_DOWNLOAD_PAUSE:
                event.eventTypes.clear();
                event.eventTypes.add(TrackEventType.FOLIO_DOWNLOAD_HELPER);
                sendHit(event, false);
                break;

            case FOLIO_DOWNLOAD_START:
                setDownloadStateIfMissing(event, AnalyticsFolioDownloadPathingState.USER_STARTED);
                sendHit(event, false);
                break;

            case FOLIO_DOWNLOAD_COMPLETE:
                setDownloadStateIfMissing(event, AnalyticsFolioDownloadPathingState.COMPLETED);
                sendHit(event, false);
                break;

            case FOLIO_DOWNLOAD_FAIL:
                setDownloadStateIfMissing(event, AnalyticsFolioDownloadPathingState.FAILED);
                sendHit(event, false);
                break;

            case FOLIO_DOWNLOAD_CANCEL:
                setDownloadStateIfMissing(event, AnalyticsFolioDownloadPathingState.CANCELLED);
                sendHit(event, false);
                break;

            default:
                if ("event0".equals(type.getKey()))
                {
                    // Helper events only carry state between the app and this tracker.
                    DpsLog.v(DpsLogCategory.ANALYTICS, "Not sending helper event %s", type);
                }
                else
                {
                    sendHit(event, false);
                }
                break;
        }
    }

    private void trackOverlayStart(TrackEvent event)
    {
        // An overlay started by another one (a button in a slideshow...) takes the way that one
        // was started.
        if (event.triggeringOverlayType != null && event.triggeringOverlayId != null)
        {
            final EngagementType engagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
            if (engagementType != null)
            {
                event.engagementType = engagementType;
            }
        }

        final boolean alreadyStarted = event.overlayType != null && _overlayTrackingMonitor.isOverlayMonitored(event);
        if (!alreadyStarted)
        {
            sendHit(event, false);
        }
        if (event.overlayType != null)
        {
            _overlayTrackingMonitor.monitorOverlayStarted(event);
        }
    }

    private void trackOverlayStop(TrackEvent event)
    {
        if (event.overlayType == null || _overlayTrackingMonitor.shouldSendOverlayStop(event))
        {
            sendHit(event, false);
        }
        else if (_overlayTrackingMonitor.isOverlayMonitored(event))
        {
            // The monitor sends the stop built from the start, which comes back here.
            _overlayTrackingMonitor.monitorOverlayStopped(event);
        }
        else
        {
            DpsLog.v(DpsLogCategory.ANALYTICS, "Dropping stop of overlay %s without a start", event.overlayName);
        }
    }

    private void addVideoTimePlayed(TrackEvent event)
    {
        final Double runStart = _videoRunStart.remove(event.overlayName);
        if (runStart != null && event.videoOffset >= runStart)
        {
            final Double played = _videoTimePlayed.get(event.overlayName);
            _videoTimePlayed.put(event.overlayName, (played != null ? played : 0d) + event.videoOffset - runStart);
        }
    }

    private static void setDownloadStateIfMissing(TrackEvent event, AnalyticsFolioDownloadPathingState state)
    {
        if (event.downloadState == null)
        {
            event.downloadState = state;
        }
    }

    //***********************************************************************************************
    // Hits
    //***********************************************************************************************

    private CustomAppMeasurement getMeasurement()
    {
        if (_measurement == null)
        {
            _measurement = new CustomAppMeasurement(MainApplication.getAppContext());
        }
        return _measurement;
    }

    /**
     * @param pageView true for a page-view hit (content views), false for a link hit
     */
    private void sendHit(TrackEvent event, boolean pageView)
    {
        final CustomAppMeasurement measurement = getMeasurement();

        measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
        measurement.setVisitorId(event.visitorId);
        measurement.setCharSet(event.charSet);
        measurement.setCurrencyCode(event.currencyCode);
        measurement.setOfflineTrackingEnabled(true);

        final String eventContext = AnalyticsEventHelper.getEventContext(event);
        setEvar(measurement, EVAR_EVENT_CONTEXT, eventContext);
        setEvar(measurement, EVAR_PUBLICATION_ID, event.publicationId);
        setEvar(measurement, EVAR_APPLICATION_VERSION, event.applicationVersion);
        setEvar(measurement, EVAR_FOLIO_NAME, event.folioName);
        setEvar(measurement, EVAR_FOLIO_FULFILLMENT_ID, event.folioFulfillmentId);
        setEvar(measurement, EVAR_STACK_TITLE, event.stackTitle);
        setEvar(measurement, EVAR_AD_TITLE, event.adTitle);
        setEvar(measurement, EVAR_STACK_ID, event.stackId);
        setEvar(measurement, EVAR_SCREEN_ID, event.screenId);
        setEvar(measurement, EVAR_OVERLAY_NAME, event.overlayName);
        setEvar(measurement, EVAR_OVERLAY_TYPE, text(event.overlayType));
        setEvar(measurement, EVAR_ENGAGEMENT_TYPE, text(event.engagementType));
        setEvar(measurement, EVAR_TRIGGERING_OVERLAY_ID, event.triggeringOverlayId);
        setEvar(measurement, EVAR_TRIGGERING_OVERLAY_TYPE, text(event.triggeringOverlayType));
        setEvar(measurement, EVAR_PURCHASE_TYPE, text(event.purchaseType));
        setEvar(measurement, EVAR_PRODUCT_ID, event.productId);
        setEvar(measurement, EVAR_PRICE, event.price);
        setEvar(measurement, EVAR_VIEWER_VERSION, event.viewerVersion);
        setEvar(measurement, EVAR_SUBSCRIBER_TYPE, event.subscriberType);
        setEvar(measurement, EVAR_SUBSCRIBER_ID, event.subscriberId);
        setEvar(measurement, EVAR_DOWNLOAD_ERROR, text(event.errorType));
        setEvar(measurement, EVAR_DOWNLOAD_STATE, text(event.downloadState));
        setEvar(measurement, EVAR_URL, event.url);
        setEvar(measurement, EVAR_URL_DESTINATION, text(event.urlDestination));
        setEvar(measurement, EVAR_OS_VERSION, event.osVersion);
        setEvar(measurement, EVAR_ORIENTATION, text(event.orientation));
        setEvar(measurement, EVAR_NETWORK_STATUS, text(event.networkStatus));
        setEvar(measurement, EVAR_SEGMENT_ID, event.segmentId);
        setEvar(measurement, EVAR_FOLIO_LAYOUT, text(event.folioLayoutType));
        setEvar(measurement, EVAR_MARKETPLACE, text(event.marketplace));
        setEvar(measurement, EVAR_DISTRIBUTION_CHANNEL, text(event.distributionChannel));
        setEvar(measurement, EVAR_CONTENT_TITLE, event.contentTitle);
        setEvar(measurement, EVAR_VIEWER_TYPE, text(event.viewerType));

        final boolean isVideoEvent = event.eventTypes.contains(TrackEventType.FOLIO_VIDEO_START)
                || event.eventTypes.contains(TrackEventType.FOLIO_VIDEO_STOP);
        setEvar(measurement, EVAR_VIDEO_LENGTH, isVideoEvent && event.videoLength > 0 ? seconds(event.videoLength) : null);
        setEvar(measurement, EVAR_VIDEO_OFFSET, isVideoEvent ? seconds(event.videoOffset) : null);
        setEvar(measurement, EVAR_VIDEO_TIME_PLAYED, event.videoTimePlayed >= 0 ? seconds(event.videoTimePlayed) : null);

        final String[] customs = { event.custom1, event.custom2, event.custom3, event.custom4, event.custom5,
                                   event.custom6, event.custom7, event.custom8, event.custom9, event.custom10 };
        for (int i = 0; i < customs.length; i++)
        {
            setEvar(measurement, EVAR_CUSTOM_FIRST + i, customs[i]);
        }

        measurement.setProp(PROP_EVENT_CONTEXT, eventContext);
        measurement.setProp(PROP_PUBLICATION_ID, event.publicationId);
        measurement.setProp(PROP_FOLIO_NAME, event.folioName);
        measurement.setProp(PROP_STACK_TITLE, event.stackTitle);
        measurement.setProp(PROP_OVERLAY_NAME, event.overlayName);

        measurement.setEvents(event.getEventsString());
        measurement.setProducts(AnalyticsEventHelper.getProductsString(event));

        final String pageName = AnalyticsEventHelper.getOmniturePageName(event);
        DpsLog.d(DpsLogCategory.ANALYTICS, "Sending %s hit '%s' events=%s", pageView ? "page" : "link", pageName, event.getEventsString());
        if (pageView)
        {
            measurement.setAppState(pageName);
            measurement.track();
        }
        else
        {
            measurement.trackLink(null, LINK_TYPE_CUSTOM, pageName, null, null);
        }
    }

    /**
     * Persisted eVars keep their last value when the event has none; the others are cleared.
     */
    private static void setEvar(CustomAppMeasurement measurement, int eVarNumber, String value)
    {
        if (value != null || !AnalyticsEventHelper.isPersistedData(eVarNumber))
        {
            measurement.setEvar(eVarNumber, value);
        }
    }

    private static String text(Object value)
    {
        return value != null ? value.toString() : null;
    }

    private static String seconds(double value)
    {
        return String.format(Locale.US, "%d", Math.round(value));
    }
}
