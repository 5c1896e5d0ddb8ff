/*
 * Thin wrapper over the Adobe ADMS_Measurement tracker. The constructor fetches the tracker for
 * the given context, and every method passes its arguments unchanged to the matching tracker call,
 * so callers depend only on this small surface.
 */
package com.solvilia.dpstips.native_.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * this class just lets us do the measurement things we care about
 */
public class CustomAppMeasurement {

    /**
     * ctor
     * @param context android context
     */
    public CustomAppMeasurement(Context context) {
        // The tracker is obtained through sharedInstance instead of being constructed here, and it
        // is held in a final field for every later call.
        _tracker = ADMS_Measurement.sharedInstance(context);
    }

    public void startActivity(Activity activity) {
        _tracker.startActivity(activity);
    }

    public void stopActivity() {
        _tracker.stopActivity();
    }

    public void setProducts(String product) {
        _tracker.setProducts(product);
    }

    public void setAppState(String appState) {
        _tracker.setAppState(appState);
    }

    public void setEvents(String event) {
        _tracker.setEvents(event);
    }

    /**
     * eVarNumber and propNumber choose the numbered variable slot, and values pass through without
     * any range or null check.
     */
    public void setEvar(int eVarNumber, String value) {
        _tracker.setEvar(eVarNumber, value);
    }

    public void setProp(int propNumber, String value) {
        _tracker.setProp(propNumber, value);
    }

    /**
     * Forwards to setVisitorID, which is spelled differently in the library.
     */
    public void setVisitorId(String visitorId) {
        _tracker.setVisitorID(visitorId);
    }

    public void configureMeasurement(String appMeasurementServer, String measurementSecureServer) {
        _tracker.configureMeasurement(appMeasurementServer, measurementSecureServer);
    }

    public void setCharSet(String charSet) {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean offlineTrackingEnabled) {
        _tracker.setOfflineTrackingEnabled(offlineTrackingEnabled);
    }

    public void track() {
        _tracker.track();
    }

    public void trackLink(String linkName, String downloadName, String ordersInfo,
                          Hashtable<String, Object> otherVars, Hashtable<String, Object> analyticsVars) {
        // All five arguments, including both tables of extra variables, are handed over as given.
        _tracker.trackLink(linkName, downloadName, ordersInfo, otherVars, analyticsVars);
    }

    // ------------------------------ PRIVATE -----------------------------------
    private final ADMS_Measurement _tracker;
}
