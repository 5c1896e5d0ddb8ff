package com.solvilia.dpstips.native_.configuration;

import android.net.NetworkInfo;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the settings read once from LocalSettingsReader. If a config service origin is set, the
 * keys in _endpointMap are later overwritten with values from the config service.
 */
@Singleton
public class SettingsService
{
    private ConfigService        _configService;

    private LocalSettingsReader _localSettingsReader;
    
    private BackgroundExecutor   _backgroundExecutor;
    
    private NetworkUtils         _networkUtils;
    
    private Map<String, Object> _settings;
    
    // The mapping between the local endpoint key and the backend service endpoint key. 
    static Map<String, String> _endpointMap = new HashMap<String, String>();
    
    // The routine be run in a background thread when application starts, refresh the endpoints by calling the config service.
    private Runnable _endpointSettingsRefresher = new Runnable()
    {
        // Synchronized on this Runnable so a background run and a blocking call from getString
        // never fetch at the same time. The check below makes the second caller skip once the
        // first has succeeded.
        @Override
        public synchronized void run()
        {
            // _configService.hasRetrievedEndpoints() to avoid re-try to get endpoint if network connectivity changes.
            if (!_configService.hasRetrievedEndpoints())
            {
                // The three getString lookups use keys that are not in _endpointMap, so they never
                // re-enter this refresher.
                ConfigService.ViewerRoleResponse entitlementUrls = _configService.getViewerRoleEndpoints(
                        getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"),
                        getString("IntegratorId"),
                        null);

                // Checked again because the fetch can fail. If it fails, the network handler stays
                // registered and a later connectivity change retries.
                if (_configService.hasRetrievedEndpoints())
                {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                    for (Map.Entry<String, String> entry : _endpointMap.entrySet())
                    {
                        DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " 
                                    + entry.getKey() + " : " + entitlementUrls.endpoints.get(entry.getValue()));
                        
                        String newValue = entitlementUrls.endpoints.get(entry.getValue());

                        // Keep the path of the existing setting and take only the root from the service value.
                        if (_settings.containsKey(entry.getKey()))
                        {
                            // Example: service path "/v2" with setting path "/api/list" gives
                            // "/v2/api/list" on the service's protocol, host and port.
                            newValue = replaceRootPath(newValue, _settings.get(entry.getKey()).toString());
                        }
                        synchronized (_settings)
                        {
                            _settings.put(entry.getKey(), newValue);
                        }
                    }
                    
                    // Once the endpoints are applied, connectivity changes no longer need to
                    // trigger a fetch.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }
        }

    };
    
    /**
     * Registered only when the device was offline at construction. Each dispatch while online
     * queues the refresher, which does nothing once endpoints are retrieved.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo arg)
        {
            // The signal also fires when the connection is lost, so only online states start a
            // fetch.
            if (_networkUtils.isOnline())
            {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };
    
    static {
        // The mapping between the local endpoint key and the backend service endpoint key. 
        _endpointMap.put("Endpoints/DirectEntitlement",
                        "external_signin");
        
        // Only keys listed here trigger the blocking refresh in getString and take values from the
        // service.
        _endpointMap.put("Endpoints/DirectEntitlementVersion",
                        "external_signin_version");
        
        _endpointMap.put("Endpoints/ExplodedContentService",
                        "exploded_content");
        
        _endpointMap.put("Endpoints/FulfillmentEdge",
                        "edge");
        
        _endpointMap.put("Endpoints/FulfillmentOrigin",
                        "origin");
        
        _endpointMap.put("Endpoints/EntitlementOrigin",
                        "entitlement");
        
        _endpointMap.put("Endpoints/LoggingService", 
                        "logging");
    }

    @Inject
    public SettingsService(ConfigService configService,
            LocalSettingsReader localSettingsReader,
            BackgroundExecutor backgroundExecutor,
            NetworkUtils networkUtils)
    {
        _configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;
        
        // Must be assigned before the getString call below, which reads _settings. That key is not
        // an endpoint key, so construction never blocks on the network.
        _settings = _localSettingsReader.getSettings();

        // If there is a configuration service endpoint defined, then we
        // will attempt to load the remaining endpoints.
        if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")))
        {
            if (_networkUtils.isOnline())
            {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
            else
            {
                // While offline, the fetch is deferred until the network signal reports an online
                // state.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }
    
    // Combines the protocol, host and port of the url sent from server side with the path
    // of the server url followed by the path of the setting value.
    // If either url cannot be parsed, the setting value is returned unchanged.
    private String replaceRootPath(String url_fromServer, String url_fromSetting)
    {
        URL url_1;
        URL url_2;
        try
        {
            url_1 = new URL(url_fromServer);
        }
        catch (MalformedURLException ex)
        {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + url_fromServer);
            return url_fromSetting;
        }
        try
        {
            url_2 = new URL(url_fromSetting);
        }
        catch (MalformedURLException ex)
        {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + url_fromSetting);
            return url_fromSetting;
        }
        try
        {
            // Only the paths are joined, so any query or fragment from either URL is dropped. A
            // port of -1 means none was given and is kept that way.
            url_1 = new URL(url_1.getProtocol(), url_1.getHost(), url_1.getPort(),
                            url_1.getPath() + url_2.getPath());
        }
        catch (MalformedURLException ex)
        {
            // On this failure the parsed service URL is returned unchanged, not the setting value.
            DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
        }
        
        return url_1.toString();
    }

    /**
     * Runs the endpoint fetch on the calling thread when an endpoint key is requested and the
     * endpoints are still missing. That can block the caller on network I/O.
     */
    public String getString(String key)
    {
        if (_endpointMap.containsKey(key))
        {
            // Endpoint keys wait for a fetch in progress so they never read a partly applied set.
            synchronized (_endpointSettingsRefresher)
            {
                if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))
                        && !_configService.hasRetrievedEndpoints()
                        && _networkUtils.isOnline())
                {
                    // If one of the Endpoint options is requested and the
                    // Config service has not brought down the endpoints, try to load them now if the network is available.
                    // run the refresher directly to make sure endpoints are retrieved before returning value.
                    _endpointSettingsRefresher.run();
                }
            }
        }

        // Only String-valued keys may be read here; a value of another type, such as
        // SupportedRenditions, fails the cast.
        synchronized (_settings)
        {
            return (String) _settings.get(key);
        }
    }

    public Integer getInteger(String key)
    {
        String string = getString(key);
        // Returns null for both a missing key and a non-numeric value such as "12a" or "".
        return string != null ? Ints.tryParse(string) : null;
    }
    
    public Float getFloat(String key)
    {
        String string = getString(key);
        return string != null ? Floats.tryParse(string) : null;
    }

    public Boolean getBoolean(String key)
    {
        Boolean result = null;

        // Only "true" or "false", in any case, are recognised. Values like "1" or "yes" give null.
        String string = getString(key);
        if (string != null)
        {
            if ("true".equalsIgnoreCase(string))
            {
                result = true;
            }
            else if ("false".equalsIgnoreCase(string))
            {
                result = false;
            }
        }

        return result;
    }

    public boolean isInstantViewingTurnedOn()
    {
        return false;
    }

    public Marketplace getMarketplace()
    {
        Marketplace marketplace;
        try
        {
            // A missing Marketplace setting throws a NullPointerException here. The catch maps
            // that to NONE.
            marketplace = getString("Marketplace").equals("GooglePlay") ? Marketplace.GOOGLE
                : getString("Marketplace").equals("Samsung") ? Marketplace.SAMSUNG
                    : Marketplace.NONE;
        }
        catch (Throwable t)
        {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }
    
    /**
     * @return the supported renditions that the viewer is using. Each instance represents a dimension width,height.
     * eg: [400,600], [300,500]. It will be null if the SupportedRenditions setting is not found.
     */
    @SuppressWarnings("unchecked")
    public Collection<TargetDimension> getSupportedRenditions()
    {
        // Read directly from _settings because this value is a collection, not a String. This
        // bypasses the endpoint refresh.
        return (Collection<TargetDimension>)_settings.get("SupportedRenditions");
    }
    
    /**
     * @return the supported renditions that the viewer is using as a comma separated server string. Ex :
     * [400,600, 300,500]. It will be null if the SupportedRenditions setting is not found or empty.
     */
    public String getSupportedRenditionsAsServerString()
    {
        Collection<TargetDimension> supportedRenditions = getSupportedRenditions();
        // An empty collection gives null, the same as a missing one. Each element is joined by its
        // toString.
        return supportedRenditions != null && supportedRenditions.size() > 0 ?
                    Joiner.on(",").join(supportedRenditions) : null;
    }
    
    /**
     * @return if the client we are running this code in is an AEV client
     */
    public boolean isAdobeContentViewer()
    {
        // True when AccountId is missing or empty.
        return Strings.isNullOrEmpty(getString("AccountId"));
    }
}
