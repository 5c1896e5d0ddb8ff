/*
 * Collects app and reading analytics and hands each event to a background thread for delivery.
 * Callers and the activity lifecycle callbacks build a TrackEvent through getBasicEvent. That
 * method stamps it with session properties and, for folio-related types, with the folio and
 * article context stored by setFolio, setArticleInformation and trackFolioContentView.
 * sendTrackEvent posts the event to a Handler whose thread dispatches it through an event signal
 * to the injected default tracker. Each track method checks checkAnalyticsEnabledAndInitIfNeeded,
 * directly or through the method it delegates to; this caches the enabled decision and creates the
 * thread, handler and session properties on the first enabled call. A change to the tracking
 * preference clears that cache and republishes the enabled status.
 */
package com.solvilia.dpstips.native_.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ConfigurationUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.Version;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The single instance is also the lifecycle callback, preference listener and handler callback, so
 * all activity events and preference changes arrive at this object.
 */
@Singleton
public class TrackerService implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback
{
    @Inject SignalFactory _signalFactory;

    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferenceService;

    @Inject OmnitureTracker _defaultTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject NetworkUtils _networkUtils;

    /**
     * Both this and _thread are created lazily by checkAnalyticsEnabledAndInitIfNeeded. A non-null
     * _handler is how that method knows initialization already happened.
     */
    private Handler _handler;
    private HandlerThread _thread;
    /**
     * Created together with the handler. Its only listener added here is _defaultTracker, which
     * receives every event from handleMessage.
     */
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    /**
     * Created in the constructor, so listeners can subscribe before analytics is ever enabled or
     * initialized.
     */
    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;

    /**
     * Tri-state cache: null means the enabled decision must be recomputed from preferences and
     * settings, and setTrackerEnabled resets it to null.
     */
    private Boolean _analyticsEnabled = null;

    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private String _appVersion;
    private String _osVersions;
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _charSet;
    private String _currencyCode;
    private String _reportSuiteId;
    private String _trackerServer;

    /**
     * Folio and article context read by getBasicEvent for folio-related events. It stays in place
     * until the next setFolio, setArticleInformation or trackFolioContentView call overwrites it.
     */
    private String _folioId;
    private String _folioName;
    private PurchaseType _entitlementCategory;
    private String _subscriberId;
    private String _subscriberType;
    private SupportedOrientations _folioSupportedOrientations;
    private boolean _isStackAd;
    private String _contentTitle;
    private int _screenIndex;
    private int _stackIndex;
    private LayoutType _folioLayoutType;
    /**
     * True between a stop and the next resume of the folio activity when that stop was part of a
     * configuration change.
     */
    private boolean _folioActivityChangingConfiguration;

    @Inject
    public TrackerService(PreferencesService preferencesService, SignalFactory signalFactory)
    {
        // Registration happens here, so lifecycle events are tracked for the whole application
        // from the moment this singleton is built.
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);

        _preferenceService = preferencesService;
        // The listener is registered on the constructor's preference service, which may differ
        // from the one injectMembers assigns later.
        _preferenceService.registerOnChangedListener(this);
        _signalFactory = signalFactory;
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

    /**
     * Lazily evaluates whether tracking is on and, on the first enabled call, builds the
     * background thread, handler, event signal and session properties. Returns false without
     * touching the thread when disabled. A thread already created stays alive if tracking is later
     * turned off.
     */
    private boolean checkAnalyticsEnabledAndInitIfNeeded()
    {
        Boolean analyticsEnabled = _analyticsEnabled;
        if (analyticsEnabled == null)
        {
            analyticsEnabled = checkAnalyticsEnabled();
            _analyticsEnabled = analyticsEnabled;
        }

        // Reached with the cached or freshly computed value, so the settings lookups in
        // checkAnalyticsEnabled run only once per cache reset.
        if (analyticsEnabled.booleanValue())
        {
            if (_handler != null)
            {
                return true; //we're already up and ready to go!
            }

            DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");
            _thread = new HandlerThread("TrackerService Thread");
            // The thread must be started before getLooper, which waits for the looper to exist.
            _thread.start();

            Looper looper = _thread.getLooper();
            _handler = new Handler(looper, this);
            _eventSignal = _signalFactory.createSignal();
            _eventSignal.add(_defaultTracker);

            // Session properties are filled only after the handler exists, and only once per
            // handler, so settings changes made later are not picked up here.
            initTrackerServiceProperties();
            return true;
        }

        return false;
    }

    /**
     * Reacts only when the changed key contains the tracking preference key; this is a substring
     * test, so longer keys that include it also match.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Context context = MainApplication.getAppContext();
        String prefEnabledKey = context.getString(R.string.pref_enable_track_usage_key);
        if (key.contains(prefEnabledKey))
        {
            boolean trackerEnabled = sharedPreferences.getBoolean(prefEnabledKey, false);
            // Clears the cached decision, and sends an enabled event if the new value is true.
            setTrackerEnabled(trackerEnabled);
            // getTrackerEnabled recomputes the decision, so listeners receive the result of both
            // the preference and the settings checks, not the raw preference value.
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    public Signal<Boolean> getTrackerEnabledSignal()
    {
        return _trackerEnabledStatusSignal;
    }

    /**
     * Disabled when an opt-in dialog is configured and the user has not opted in, or when no
     * account id is configured. Example: ShowOptInDialog true with the preference unset gives
     * false. ShowOptInDialog absent with an account id gives true whatever the preference holds.
     */
    private Boolean checkAnalyticsEnabled()
    {
        Boolean prefEnabled = _preferenceService.getBoolean(R.string.pref_enable_track_usage_key);
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        if (showOptIn != null && showOptIn.booleanValue() && (prefEnabled == null || !prefEnabled.booleanValue()))
        {
            return false;
        }

        String accountId = _settingsService.getString("Analytics/AccountId");
        if (accountId == null)
        {
            return false;
        }

        return true;
    }

    /**
     * The enabled argument is not stored. Clearing the cache makes the next check read the
     * preference again; when the argument is true, that read happens at once through
     * trackAnalyticsEnabled.
     */
    protected void setTrackerEnabled(boolean enabled)
    {
        _analyticsEnabled = null;
        if (enabled)
        {
            trackAnalyticsEnabled();
        }
    }

    public boolean getTrackerEnabled()
    {
        return checkAnalyticsEnabledAndInitIfNeeded();
    }

    /**
     * Runs on the tracker thread. Message code 1 is the only code the send paths use; it carries a
     * TrackEvent in obj. Returns false, leaving the message unhandled, when tracking is now off or
     * the code differs.
     */
    public boolean handleMessage(Message msg)
    {
        if (checkAnalyticsEnabledAndInitIfNeeded() && msg.what == 1)
        {
            _eventSignal.dispatch((TrackEvent) msg.obj);
            return true;
        }

        return false;
    }

    /**
     * Builds the properties stamped on every event from settings, the package manager and device
     * utilities.
     */
    private void initTrackerServiceProperties()
    {
        Context appContext = MainApplication.getAppContext();

        Marketplace marketPlaceName = _settingsService.getMarketplace();
        AnalyticsMarketPlace analyticsMarketPlace = AnalyticsMarketPlace.getAnalyticsMarketplace(marketPlaceName);

        String accountId = _settingsService.getString("Analytics/AccountId");
        if (accountId != null)
        {
            // setReportSuiteId prefixes a fixed suite string. An absent account id therefore still
            // yields that prefix alone, through the empty-string branch below.
            setReportSuiteId(accountId.trim());
        }
        else
        {
            setReportSuiteId("");
        }

        String segmentId = _settingsService.getString("Analytics/SegmentId");
        // The segment id is left unchanged, normally null, when the setting is absent.
        if (segmentId != null)
        {
            setSegmentId(segmentId.trim());
        }

        String publicationId = _settingsService.getString("Analytics/PublicationId");
        if (publicationId == null)
        {
            // Falls back to the application's package name when no publication id is configured.
            publicationId = appContext.getPackageName();
        }

        setPublicationId(publicationId.trim());

        // The installer package name identifies which store installed the app, and
        // getDistributionChannel maps it to a channel.
        String installerPackageName = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(installerPackageName);

        if (ConfigurationUtils.isDevelopmentBuild(appContext))
        {
            setViewerType(ViewerType.DEVELOPMENT);
        }
        else
        {
            setViewerType(ViewerType.DISTRIBUTION);
        }

        setAppVersion(_deviceUtils.getMarketingVersion());
        setOsVersion(Build.VERSION.RELEASE + "");
        setDistributionChannel(distributionChannel);
        setMarketplace(analyticsMarketPlace);
        setViewerVersion(MainApplication.VIEWER_VERSION);
        setVisitorId(_deviceUtils.getDeviceId());
        setCharSet("UTF-8");
        setCurrencyCode("USD");
        setTrackerServer("dps.sc.omtrdc.net");
    }

    /**
     * Sends an enabled event for the activity that is current when tracking is switched on.
     */
    private boolean trackAnalyticsEnabled()
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        // Network info is refreshed first, so getBasicEvent's online/offline check sees the
        // current connection.
        _networkUtils.updateNetworkInfo();
        TrackEvent event = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
        // The activity and class name come from the application's current activity, not from the
        // preference callback.
        event.activity = MainApplication.getCurrentActivity();
        event.activityClassName = event.activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    /**
     * A null activity returns false, but the handler and thread are still initialized by the check
     * above.
     */
    private boolean trackActivityStarted(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        _networkUtils.updateNetworkInfo();

        if (activity != null)
        {
            TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
            event.activity = activity;
            event.activityClassName = activity.getLocalClassName();

            Message msg = _handler.obtainMessage(1, event);

            return _handler.sendMessage(msg);
        }

        return false;
    }

    private boolean trackActivityPaused(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    private boolean trackActivityResumed(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    /**
     * Stop and destroy events take the class name and configuration flag instead of the Activity
     * itself; no activity reference is stored on these events.
     */
    private boolean trackActivityStopped(String activityClassName, boolean changingConfigurations)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = changingConfigurations;

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    private boolean trackActivityDestroyed(String activityClassName, boolean changingConfigurations)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = changingConfigurations;

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    /**
     * Maps the current display rotation, relative to the device's natural orientation, to an
     * analytics orientation. Example: a portrait-natural device at ROTATION_90 gives LANDSCAPE, or
     * LANDSCAPE_FLIPPED on devices matching the manufacturer and model test below. A
     * landscape-natural device at ROTATION_90 gives PORTRAIT. Any other natural orientation or
     * rotation value leaves OTHER.
     */
    private AnalyticsOrientation getOrientation(Boolean includeFolioOrientation)
    {
        int currentRotation = _deviceUtils.getCurrentRotation();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        AnalyticsOrientation orientation = AnalyticsOrientation.OTHER;

        // Landscape and flipped landscape are swapped on Amazon devices other than the "Kindle Fire" and "KFOT" models.
        boolean isAmazonDevice = Build.MANUFACTURER.equals("Amazon") &&
                ! Build.MODEL.equals("Kindle Fire") &&
                ! Build.MODEL.equals("KFOT");

        if (defaultOrientation == Orientation.PORTRAIT)
        {
            switch (currentRotation)
            {
                case Surface.ROTATION_0:
                    orientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    if (isAmazonDevice)
                    {
                        orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    }
                    else
                    {
                        orientation = AnalyticsOrientation.LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_180:
                    orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    if (isAmazonDevice)
                    {
                        orientation = AnalyticsOrientation.LANDSCAPE;
                    }
                    else
                    {
                        orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    }
                    break;
            }
        }
        else if (defaultOrientation == Orientation.LANDSCAPE)
        {
            switch (currentRotation)
            {
                case Surface.ROTATION_0:
                    orientation = AnalyticsOrientation.LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
            }
        }

        // For folio events the helper adjusts the raw orientation using the current folio's
        // supported orientations.
        if (includeFolioOrientation)
        {
            return AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, orientation);
        }
        else
        {
            return orientation;
        }
    }

    /**
     * Shared send step: posts the event with message code 1 so handleMessage dispatches it on the
     * tracker thread. Returns false when tracking is off or the handler's queue rejects the
     * message.
     */
    private boolean sendTrackEvent(TrackEvent event)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    /**
     * Creates an event of the given type carrying every session property, network status and
     * orientation. Only folio-related types also get the stored folio and article context. Callers
     * may overwrite any of these fields before sending.
     */
    TrackEvent getBasicEvent(TrackEventType eventType)
    {
        TrackEvent event = new TrackEvent(eventType);

        Boolean isFolioRelatedEvent = TrackEventType.isFolioRelatedEvent(eventType);

        // Required
        event.publicationId = _publicationId;
        event.segmentId = _segmentId;
        event.visitorId = _visitorId;
        event.viewerVersion = _viewerVersion;
        event.applicationVersion = _appVersion;
        event.osVersion = _osVersions;
        event.marketplace = _marketplace;
        event.distributionChannel = _distributionChannel;
        event.viewerType = _viewerType;
        event.currencyCode = _currencyCode;
        event.charSet = _charSet;
        event.reportSuiteId= _reportSuiteId;
        event.trackerServer = _trackerServer;

        event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;

        event.orientation = getOrientation(isFolioRelatedEvent);

        // Optional
        if (isFolioRelatedEvent)
        {
            // The stored indices are sent as decimal strings, e.g. a stack index of 3 becomes "3".
            event.stackId = String.valueOf(_stackIndex);
            event.folioFulfillmentId = _folioId;
            event.folioName = _folioName;
            event.screenId = String.valueOf(_screenIndex);
            event.purchaseType = _entitlementCategory;
            event.subscriberId = _subscriberId;
            event.subscriberType = _subscriberType;
            event.contentTitle = _contentTitle;
            event.folioLayoutType = _folioLayoutType;
            event.folioSupportedOrientations = _folioSupportedOrientations;

            // The stored title goes into exactly one of the two title fields, chosen by whether
            // the current article is an ad.
            if (_isStackAd)
            {
                event.adTitle = _contentTitle;
            }
            else
            {
                event.stackTitle = _contentTitle;
            }
        }

        return event;
    }

    /**
     * Builds a basic event plus overlay identity. The engagement type defaults to user-initiated,
     * and trackFolioOverlayStarted replaces it with its argument.
     */
    TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType)
    {
        TrackEvent event = getBasicEvent(eventType);

        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = EngagementType.USER_INITIATED;

        return event;
    }

    public void setPublicationId(String publicationId)
    {
        _publicationId = publicationId;
    }

    public void setSegmentId(String segmentId)
    {
        _segmentId = segmentId;
    }

    public void setVisitorId(String visitorId)
    {
        _visitorId = visitorId;
    }

    public void setViewerVersion(Version version)
    {
        _viewerVersion = version.toString();
    }

    public void setAppVersion(String appVersion)
    {
        _appVersion = appVersion;
    }

    public void setOsVersion(String osVersions)
    {
        _osVersions = osVersions;
    }

    public void setDistributionChannel(AnalyticsMarketPlace distributionChannel)
    {
        _distributionChannel = distributionChannel;
    }

    public void setMarketplace(AnalyticsMarketPlace marketplace)
    {
        _marketplace = marketplace;
    }

    public void setViewerType(ViewerType viewerType)
    {
        _viewerType = viewerType;
    }

    public void setCharSet(String charSet)
    {
        _charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode)
    {
        _currencyCode = currencyCode;
    }

    /**
     * Always starts from the fixed suite string and appends a non-empty id after a comma. Example:
     * "abc" gives the fixed string followed by ",abc", while null or "" gives the fixed string
     * alone.
     */
    public void setReportSuiteId(String reportSuiteId)
    {
        _reportSuiteId = "adp.sj.sec";

        if (reportSuiteId != null && reportSuiteId.length() > 0)
        {
            _reportSuiteId += "," + reportSuiteId;
        }
    }

    public void setTrackerServer(String trackerServer)
    {
        _trackerServer = trackerServer;
    }

    /**
     * Stores the folio context used by later folio-related events. _folioSupportedOrientations is
     * also used for orientation mapping.
     */
    public void setFolio(String folioId, String folioName, PurchaseType entitlementCategory, String subscriberId, String subscriberType, SupportedOrientations folioSupportedOrientations)
    {
        _folioId = folioId;
        _folioName = folioName;
        _entitlementCategory = entitlementCategory;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = folioSupportedOrientations;
    }

    /**
     * Stores the article context for later folio events. Ad titles are prefixed, e.g. "Cover"
     * becomes "AD: Cover", and position becomes the stack index.
     */
    public void setArticleInformation(String contentTitle, Boolean isStackAd, int position, LayoutType folioLayoutType)
    {
        if (isStackAd == true)
        {
            _contentTitle = "AD: " + contentTitle;
        }
        else
        {
            _contentTitle = contentTitle;
        }

        _isStackAd = isStackAd;
        _stackIndex = position;
        _folioLayoutType = folioLayoutType;
    }

    /**
     * Records the screen index before building the event, so the event's screenId and later folio
     * events use this screen.
     */
    public boolean trackFolioContentView(int screenId)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        _screenIndex = screenId;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);

        // Besides the content-view type, the event also carries an ad-view or editorial-view type,
        // chosen from the article context set by setArticleInformation.
        if (_isStackAd)
        {
            event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
        }
        else
        {
            event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
        }

        return sendTrackEvent(event);
    }

    /**
     * Convenience form of trackFolioPurchaseExtra with every seed, stack title and custom field
     * left null.
     */
    public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName,
                                            String price, String priceAmountMicros, String currencyCode)
    {
        return trackFolioPurchaseExtra(eventType, purchaseType, productId, folioFulfillmentId, folioName, price, priceAmountMicros, currencyCode,
                                       null, null, null, null, null,
                                       null, null, null, null,
                                       null, null, null, null);
    }

    /**
     * Purchase event whose seed placement and placement id overwrite the screenId and stackId that
     * getBasicEvent may have set from folio context.
     */
    public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName,
                                           String price, String priceMicros, String currencyCode, String seedPlacement, String seedPlacementId,
                                           String stackTitle, String customEvar1, String customEvar2, String customEvar3,
                                           String customEvar4, String customEvar5, String customEvar6, String customEvar7,
                                           String customEvar8, String customEvar9, String customEvar10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(eventType);

        event.purchaseType = purchaseType;
        event.productId = productId;
        event.screenId = seedPlacement;
        event.stackId = seedPlacementId;
        event.stackTitle = stackTitle;
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;

        // Price and currency come from the micros amount and the explicit code only when both are
        // non-empty. Otherwise both are parsed from the formatted price string.
        if (! Strings.isNullOrEmpty(priceMicros) && ! Strings.isNullOrEmpty(currencyCode))
        {
            event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceMicros);
            event.currencyCode = currencyCode;
        }
        else
        {
            event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
            event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
        }

        event.custom1 = customEvar1;
        event.custom2 = customEvar2;
        event.custom3 = customEvar3;
        event.custom4 = customEvar4;
        event.custom5 = customEvar5;
        event.custom6 = customEvar6;
        event.custom7 = customEvar7;
        event.custom8 = customEvar8;
        event.custom9 = customEvar9;
        event.custom10 = customEvar10;

        return sendTrackEvent(event);
    }

    /**
     * Like trackFolioPurchaseExtra, but price and currency always come from the formatted price,
     * and the folioId argument is stored in the event's folioName field.
     */
    public boolean trackCustom(TrackEventType eventType, String folioProductId, String folioId, String price, String seedPlacement, String seedPlacementId,
                               String stackTitle, String customEvar1, String customEvar2, String customEvar3, String customEvar4,
                               String customEvar5, String customEvar6, String customEvar7, String customEvar8,
                               String customEvar9, String customEvar10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(eventType);

        event.productId = folioProductId;
        event.screenId = seedPlacement;
        event.stackId = seedPlacementId;
        event.stackTitle = stackTitle;
        event.folioName = folioId;
        event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
        event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);

        event.custom1 = customEvar1;
        event.custom2 = customEvar2;
        event.custom3 = customEvar3;
        event.custom4 = customEvar4;
        event.custom5 = customEvar5;
        event.custom6 = customEvar6;
        event.custom7 = customEvar7;
        event.custom8 = customEvar8;
        event.custom9 = customEvar9;
        event.custom10 = customEvar10;

        return sendTrackEvent(event);
    }

    /**
     * Returns false without sending when the fulfillment id is null or empty.
     */
    public boolean trackFolioDownloadStarted(String folioFulfillmentId, String folioName, PurchaseType downloadEntitlementType,
                                             String subscriberId, String subscriberType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folioFulfillmentId == null || folioFulfillmentId.isEmpty())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        event.purchaseType = downloadEntitlementType;

        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        return sendTrackEvent(event);
    }

    /**
     * Both arguments are required, and every folio field on the event is read from the Folio, with
     * its entitlement type mapped to a PurchaseType.
     */
    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType downloadError)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folio == null || downloadError == null)
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = downloadError;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType downloadError)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folio == null || downloadError == null)
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = downloadError;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    /**
     * Only the fulfillment id is set; the other folio fields keep whatever getBasicEvent supplied
     * for this type.
     */
    public boolean trackFolioDownloadResume(String folioFulfillmentId)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folioFulfillmentId == null || folioFulfillmentId.isEmpty())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
        event.folioFulfillmentId = folioFulfillmentId;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadCancelled(Folio folio)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folio == null)
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState folioDownloadPathingState)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folio == null)
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.downloadState = folioDownloadPathingState;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioName, PurchaseType downloadEntitlementType, String subscriberId,
                                               String subscriberType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        if (folioFulfillmentId == null || folioFulfillmentId.isEmpty())
        {
            return false;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        event.purchaseType = downloadEntitlementType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int overlayIndex)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
        }

        return false;
    }

    /**
     * Uses the stored stack and screen indices as the overlay position, with user-initiated
     * engagement and no triggering overlay.
     */
    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType folioOverlayType)
    {
        return trackFolioOverlayStarted(overlayName, folioOverlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
    }

    /**
     * stackId and overlayIndex are sent as decimal strings and replace the values from the folio
     * context.
     */
    public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackId, int overlayIndex, EngagementType engagementType,
                                            String triggeringOverlayId, OverlayType triggeringOverlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType);

        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(overlayIndex);
        event.engagementType = engagementType;
        event.triggeringOverlayId = triggeringOverlayId;
        event.triggeringOverlayType = triggeringOverlayType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType);

        return sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayStarted(String overlayName, int stackId, int overlayIndex, int videoLength, int videoOffset)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return;
        }

        // Lengths and offsets arrive in milliseconds and are truncated by integer division, e.g.
        // 2500 becomes 2.
        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(overlayIndex);

        // Milliseconds to seconds.
        event.videoLength = videoLength / 1000;

        // Milliseconds to seconds.
        event.videoOffset = videoOffset / 1000;

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayStopped(String overlayName, int stackId, int overlayIndex, int videoOffset)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(overlayIndex);

        // Milliseconds to seconds.
        event.videoOffset = videoOffset / 1000;

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayPaused(String overlayName, int stackId, int overlayIndex, int videoOffset)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(overlayIndex);

        // Milliseconds to seconds.
        event.videoOffset = videoOffset / 1000;

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayResumed(String overlayName, int stackId, int overlayIndex, int videoOffset)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(overlayIndex);

        // Milliseconds to seconds.
        event.videoOffset = videoOffset / 1000;

        sendTrackEvent(event);
    }

    /**
     * Clicks from application overlays are sent as app URL clicks; every other overlay type,
     * including null, is sent as a folio URL click.
     */
    public boolean trackURLClicks(String url, UrlDestination target, String overlayName, OverlayType overlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        TrackEventType event = TrackEventType.FOLIO_URL_CLICK;
        if (overlayType == OverlayType.APPLICATION)
        {
            event = TrackEventType.APP_URL_CLICK;
        }

        TrackEvent trackEvent = getBasicEvent(event);

        trackEvent.url = url;
        trackEvent.urlDestination = target;
        trackEvent.overlayName = overlayName;
        trackEvent.overlayType = overlayType;

        return sendTrackEvent(trackEvent);
    }

    public boolean trackFolioEndOfArticleReached()
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {
            return false;
        }

        return sendTrackEvent(getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED));
    }

    /**
     * Lets the folio screen tell a stop-and-restart caused by a configuration change, such as
     * rotation, from a real exit. The flag is set on stop and cleared on the next resume of that
     * activity.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration()
    {
        return _folioActivityChangingConfiguration;
    }

    // Activity code

    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    public void onActivityDestroyed(Activity activity)
    {
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    public void onActivityPaused(Activity activity)
    {
        trackActivityPaused(activity);
    }

    public void onActivityResumed(Activity activity)
    {
        trackActivityResumed(activity);

        // The match is on the local class name string, so renaming or moving that activity class
        // stops this flag from updating.
        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
        {
            _folioActivityChangingConfiguration = false;
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    public void onActivityStarted(Activity activity)
    {
        trackActivityStarted(activity);
    }

    public void onActivityStopped(Activity activity)
    {
        // The stop event is queued before the flag is updated, and the flag is updated only for
        // the folio activity.
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());

        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
        {
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }
}
