// STAND-IN, not the real thing: a plain replacement for the analytics SDK class
// com.adobe.adms.measurement.ADMS_Measurement, which cannot be had. It keeps the current variables and, on each
// track()/trackLink(), records an immutable Hit with the variables of that moment in memory (and logs one line).
// Nothing is sent anywhere. Tests read the hits with getHits() and empty the list with clearHits().
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";
    private static ADMS_Measurement _sharedInstance;

    /** One recorded hit: a page view (track) or a link (trackLink). */
    public static final class Hit {
        public final boolean isLink;
        public final String pageName;
        public final String linkURL;
        public final String linkType;
        public final String linkName;
        public final String events;
        public final String products;
        public final String visitorID;
        public final String reportSuiteIDs;
        public final String trackingServer;
        public final String charSet;
        public final String currencyCode;
        public final Map<Integer, String> evars;
        public final Map<Integer, String> props;
        public final Map<String, Object> contextData;
        public final Map<String, Object> variables;

        Hit(ADMS_Measurement m, boolean isLink, String linkURL, String linkType, String linkName,
            Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
            this.isLink = isLink;
            this.pageName = m._appState;
            this.linkURL = linkURL;
            this.linkType = linkType;
            this.linkName = linkName;
            this.events = m._events;
            this.products = m._products;
            this.visitorID = m._visitorID;
            this.reportSuiteIDs = m._reportSuiteIDs;
            this.trackingServer = m._trackingServer;
            this.charSet = m._charSet;
            this.currencyCode = m._currencyCode;
            this.evars = Collections.unmodifiableMap(new TreeMap<>(m._evars));
            this.props = Collections.unmodifiableMap(new TreeMap<>(m._props));
            this.contextData = contextData == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new TreeMap<String, Object>(contextData));
            this.variables = variables == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new TreeMap<String, Object>(variables));
        }

        public String getEvar(int number) {
            return evars.get(number);
        }

        public String getProp(int number) {
            return props.get(number);
        }

        @Override
        public String toString() {
            return (isLink ? "link '" + linkName + "'" : "page '" + pageName + "'") + " events=" + events
                    + " products=" + products + " rsid=" + reportSuiteIDs + " server=" + trackingServer
                    + " visitor=" + visitorID + " evars=" + evars + " props=" + props;
        }
    }

    private final List<Hit> _hits = new ArrayList<>();
    private final Map<Integer, String> _evars = new TreeMap<>();
    private final Map<Integer, String> _props = new TreeMap<>();
    private String _appState;
    private String _events;
    private String _products;
    private String _visitorID;
    private String _reportSuiteIDs;
    private String _trackingServer;
    private String _charSet;
    private String _currencyCode;
    private boolean _offlineTrackingEnabled;
    private Activity _currentActivity;

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new ADMS_Measurement();
        }
        return _sharedInstance;
    }

    public static synchronized ADMS_Measurement sharedInstance() {
        return sharedInstance(null);
    }

    /**
     * Only keeps the activity for getCurrentActivity and records no lifecycle data, unlike the
     * real SDK, which measures the app's lifecycle from these calls.
     */
    public synchronized void startActivity(Activity activity) {
        _currentActivity = activity;
    }

    public synchronized void stopActivity() {
        _currentActivity = null;
    }

    public synchronized void configureMeasurement(String reportSuiteIDs, String trackingServer) {
        _reportSuiteIDs = reportSuiteIDs;
        _trackingServer = trackingServer;
    }

    public synchronized void setProducts(String products) {
        _products = products;
    }

    public synchronized void setAppState(String appState) {
        _appState = appState;
    }

    public synchronized void setEvents(String events) {
        _events = events;
    }

    /** A null value clears the eVar. */
    public synchronized void setEvar(int number, String value) {
        if (value == null) {
            _evars.remove(number);
        } else {
            _evars.put(number, value);
        }
    }

    /** A null value clears the prop. */
    public synchronized void setProp(int number, String value) {
        if (value == null) {
            _props.remove(number);
        } else {
            _props.put(number, value);
        }
    }

    public synchronized void setVisitorID(String visitorID) {
        _visitorID = visitorID;
    }

    public synchronized void setCharSet(String charSet) {
        _charSet = charSet;
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        _currencyCode = currencyCode;
    }

    /**
     * The flag is only stored and read back, and hits are recorded the same way either way; the
     * real SDK queues hits while offline when this is on.
     */
    public synchronized void setOfflineTrackingEnabled(boolean enabled) {
        _offlineTrackingEnabled = enabled;
    }

    public synchronized boolean isOfflineTrackingEnabled() {
        return _offlineTrackingEnabled;
    }

    /** Records a page-view hit. */
    public synchronized void track() {
        record(new Hit(this, false, null, null, null, null, null));
    }

    /** Records a link hit. */
    public synchronized void trackLink(String linkURL, String linkType, String linkName,
                                       Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        record(new Hit(this, true, linkURL, linkType, linkName, contextData, variables));
    }

    private void record(Hit hit) {
        _hits.add(hit);
        try {
            Log.i(TAG, "hit " + _hits.size() + ": " + hit);
        } catch (RuntimeException e) {
            // Plain JVM without android.util.Log: the hit is still recorded.
        }
    }

    /** The hits recorded so far, oldest first. */
    public synchronized List<Hit> getHits() {
        return new ArrayList<>(_hits);
    }

    public synchronized void clearHits() {
        _hits.clear();
    }

    public synchronized Activity getCurrentActivity() {
        return _currentActivity;
    }
}
