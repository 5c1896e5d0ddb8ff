/*
 * Carries one analytics event as public fields that callers fill in, plus an ordered list of event
 * types whose first entry names the event. getEventsString joins the types' keys into a comma list
 * and adds a purchase marker when a purchase start or complete is present. The two duplicate
 * helpers start a new event of another type. One copies only the global context fields; the other
 * copies those plus the content, video, purchase, custom and engagement fields.
 */
package com.solvilia.dpstips.native_.analytics;

import android.app.Activity;

import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent
{
	// action wrapper fields
	public String eventContext;
	public PurchaseType purchaseType;
	public String subscriberType;
	public String subscriberId;
	public AnalyticsFolioDownloadErrorType errorType;
	public AnalyticsFolioDownloadPathingState downloadState;
	public String sharingMode;
	public String videoName;
	
	public String url;
	public UrlDestination urlDestination;

	// video and audio
	public double videoOffset;
	public double videoLength;

	// Folio purchase
	public String price;
	public String productId;
	/**
	 * Defaults to one unit; neither duplicate helper copies units or productId, so a copy holds 1
	 * and a null productId.
	 */
	public int units = 1;

	// integrator type
	public String broker;

	// Custom Attributes
	public LayoutType folioLayoutType;
	public SupportedOrientations folioSupportedOrientations;
	public String overlayName;
	public OverlayType overlayType;
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;

	// Autotracking fields
	public Activity activity;
	public String screenId;
	public String folioName;
	public boolean isChangingConfigurations;

	// GLOBAL EVENT FIELDS
	public String publicationId;
	public String applicationVersion;
	public String osVersion;
	public String viewerVersion;
	public String visitorId;
	public String segmentId;
	public String currencyCode;
	public String folioFulfillmentId;
	public NetworkStatus networkStatus;
	public AnalyticsOrientation orientation;
	public ViewerType viewerType;
	public AnalyticsMarketPlace marketplace;
	public AnalyticsMarketPlace distributionChannel;
	public String activityClassName;

	// CONTEXTUAL DATA
	public String contentTitle;
	public String adTitle;
	public String contentType;
	public String stackTitle;
	public String stackId;
	/**
	 * The constructor adds the first type, so getName can read index 0 after construction; the
	 * list is public, so callers may append further types.
	 */
	public List<TrackEventType> eventTypes = new LinkedList<TrackEventType>();
	public String trackerServer;
	public String reportSuiteId;
	public String charSet;
	public String pushNotificationId;
	public OverlayType triggeringOverlayType;
	public String triggeringOverlayId;
	/**
	 * Defaults to -1 rather than 0; neither duplicate helper copies it, so copies start at -1
	 * again.
	 */
	public double videoTimePlayed = -1;
	
	public String startupSource;
	public String pushNotificationType;
	public EngagementType engagementType;
	public String downloadSource;

	public String getName()
	{
		// Only the first type names the event; types appended later leave the name unchanged.
		return eventTypes.get(0).toString();
	}

	public String getEventsString()
	{
		// Each key is followed by a comma: APP_START then FOLIO_CONTENT_VIEW build
		// "event1,event2," before the trailing comma is handled below.
		StringBuffer eventsList = new StringBuffer();
		boolean containsPurchase = false;

		for (TrackEventType type : eventTypes)
		{
			eventsList.append(type.getKey());
			eventsList.append(",");
			if (type == TrackEventType.FOLIO_PURCHASE_START || type == TrackEventType.FOLIO_PURCHASE_COMPLETE)
			{
				containsPurchase = true;
			}
		}

		// Purchase events are followed by the "purchase" marker; otherwise the trailing comma is dropped
		if (!containsPurchase)
		{
			// For APP_START alone this trims "event1," to "event1"; the trim relies on the list
			// holding at least one type.
			return eventsList.substring(0, eventsList.length() - 1);
		}
		else
		{
			// The comma before the marker is kept, so FOLIO_PURCHASE_START alone gives
			// "event6,purchase".
			eventsList.append("purchase");
			return eventsList.toString();
		}
	}

	public TrackEvent(TrackEventType eventType)
	{
		eventTypes.add(eventType);
	}

	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent trackEvent, TrackEventType eventType)
	{
		// The copy holds only the given type, not the source's type list, and it copies no
		// activity, screen-change flag or folio layout data.
		TrackEvent newEvent = new TrackEvent(eventType);

		// These are the global fields shared by all events: publication, visitor, segment,
		// versions, device state, marketplace, currency and tracking server settings.
		newEvent.publicationId = trackEvent.publicationId;
		newEvent.segmentId = trackEvent.segmentId;
		newEvent.visitorId = trackEvent.visitorId;
		newEvent.viewerVersion = trackEvent.viewerVersion;
		newEvent.applicationVersion = trackEvent.applicationVersion;
		newEvent.osVersion = trackEvent.osVersion;
		newEvent.orientation = trackEvent.orientation;
		newEvent.networkStatus = trackEvent.networkStatus;
		newEvent.distributionChannel = trackEvent.distributionChannel;
		newEvent.marketplace = trackEvent.marketplace;
		newEvent.viewerType = trackEvent.viewerType;
		newEvent.currencyCode = trackEvent.currencyCode;
		newEvent.charSet = trackEvent.charSet;
		newEvent.reportSuiteId = trackEvent.reportSuiteId;
		newEvent.trackerServer = trackEvent.trackerServer;

		return newEvent;
	}

	public static TrackEvent duplicateEventWithAllProperties(TrackEvent trackEvent, TrackEventType eventType)
	{

		// Starts from the basic copy, then adds per-event context. productId, units,
		// videoTimePlayed, activity, activityClassName, isChangingConfigurations, the folio layout
		// and orientation fields and the triggering overlay fields are not copied.
		TrackEvent newEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, eventType);

		newEvent.folioFulfillmentId = trackEvent.folioFulfillmentId;
		newEvent.stackId = trackEvent.stackId;
		newEvent.screenId = trackEvent.screenId;
		newEvent.contentTitle = trackEvent.contentTitle;
		newEvent.overlayName = trackEvent.overlayName;
		newEvent.overlayType = trackEvent.overlayType;
		newEvent.eventContext = trackEvent.eventContext;
		newEvent.folioName = trackEvent.folioName;
		newEvent.adTitle = trackEvent.adTitle;
		newEvent.contentType = trackEvent.contentType;
		newEvent.stackTitle = trackEvent.stackTitle;
		newEvent.purchaseType = trackEvent.purchaseType;
		newEvent.subscriberId = trackEvent.subscriberId;
		newEvent.subscriberType = trackEvent.subscriberType;
		newEvent.errorType = trackEvent.errorType;
		newEvent.downloadState = trackEvent.downloadState;
		newEvent.sharingMode = trackEvent.sharingMode;
		newEvent.videoName = trackEvent.videoName;
		
		newEvent.url = trackEvent.url;
		newEvent.urlDestination = trackEvent.urlDestination;

		// video and audio
		newEvent.videoLength = trackEvent.videoLength;
		newEvent.videoOffset = trackEvent.videoOffset;

		// integrator type
		newEvent.broker = trackEvent.broker;

		// Folio purchase
		newEvent.price = trackEvent.price;

		// Custom Attributes
		newEvent.custom1 = trackEvent.custom1;
		newEvent.custom2 = trackEvent.custom2;
		newEvent.custom3 = trackEvent.custom3;
		newEvent.custom4 = trackEvent.custom4;
		newEvent.custom5 = trackEvent.custom5;
		newEvent.custom6 = trackEvent.custom6;
		newEvent.custom7 = trackEvent.custom7;
		newEvent.custom8 = trackEvent.custom8;
		newEvent.custom9 = trackEvent.custom9;
		newEvent.custom10 = trackEvent.custom10;

		newEvent.startupSource = trackEvent.startupSource;
		newEvent.pushNotificationId = trackEvent.pushNotificationId;
		newEvent.engagementType = trackEvent.engagementType;
		newEvent.pushNotificationType = trackEvent.pushNotificationType;
		newEvent.downloadSource = trackEvent.downloadSource;

		return newEvent;
	}
}
