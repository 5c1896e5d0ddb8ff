/*
 * Receives analytics calls from page JavaScript over the bridge and forwards them to
 * TrackerService. call reads a method name plus an event object holding a variables object, then
 * dispatches purchase start, purchase complete or one of ten custom events, with
 * getCustomEventType turning the custom event name into a TrackEventType. The init data sent to
 * the page carries only the service path, and call sends nothing back to the page.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.analytics.PurchaseType;
import com.solvilia.dpstips.native_.analytics.TrackEventType;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {

    /**
     * Receives every tracked event; set once by the injected constructor.
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService){
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        return "analyticsService";
    }

    @Override
    protected JSONObject getInitJson() {
        // Holds only the path key; if building it throws, null is returned after logging.
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            initJson.put("path", this.getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }
        return initJson;
    }

    @Override
    protected void call(final JsApiAction action){
        try {
            // getString and getJSONObject throw when a key is missing, so a call lacking method,
            // event or event.variables ends in the catch below, even when the method name itself
            // would be unsupported.
            String method = action.data.getString("method");
            JSONObject analyticsEvent = action.data.getJSONObject("event");
            JSONObject variables = analyticsEvent.getJSONObject("variables");

            // Folio events
            if (method.equals("trackPurchaseStart")) {
                // optString yields an empty string for a missing key, so every variable is
                // optional here and absent ones reach the tracker as empty strings.
                PurchaseType purchaseType = PurchaseType.fromString(variables.optString("entitlementCategory"));
                // Purchase start passes an empty string in the slot where purchase complete passes
                // purchasePrice; the other fixed empty and null arguments match the complete call.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, purchaseType, variables.optString("productId"), "", variables.optString("folioManifestId"), "", null, null, variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"), variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"), variables.optString("customVariable4"), variables.optString("customVariable5"), variables.optString("customVariable6"), variables.optString("customVariable7"), variables.optString("customVariable8"), variables.optString("customVariable9"), variables.optString("customVariable10"));
            }
            else if (method.equals("trackPurchaseComplete")) {
                PurchaseType purchaseType = PurchaseType.fromString(variables.optString("entitlementCategory"));
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, purchaseType, variables.optString("productId"), "", variables.optString("folioManifestId"), variables.optString("purchasePrice"), null, null, variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"), variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"), variables.optString("customVariable4"), variables.optString("customVariable5"), variables.optString("customVariable6"), variables.optString("customVariable7"), variables.optString("customVariable8"), variables.optString("customVariable9"), variables.optString("customVariable10"));
            }
            // Lets the embedded JS track custom events.
            else if (method.equals("trackCustomEvent")) {
                // The custom event name comes from the event object, not from variables; for
                // example an event of {"analyticsEvent":"customEvent3","variables":{}} maps to
                // CUSTOM_EVENT3.
                String analyticsEventType = analyticsEvent.optString("analyticsEvent");
                TrackEventType eventType = getCustomEventType(analyticsEventType);

                // Names outside customEvent1 to customEvent10 give null, and the call is then
                // dropped without a log entry.
                if (eventType != null) {
                    _trackerService.trackCustom(eventType, variables.optString("productId"), variables.optString("folioManifestId"), variables.optString("purchasePrice"), variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"), variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"), variables.optString("customVariable4"), variables.optString("customVariable5"), variables.optString("customVariable6"), variables.optString("customVariable7"), variables.optString("customVariable8"), variables.optString("customVariable9"), variables.optString("customVariable10"));
                }

            }
            else {
                // Reached only when method, event and variables were all present but the method
                // name is none of the three handled above.
                DpsLog.w(DpsLogCategory.JS_BRIDGE,"Warning: the method received from javascript is not supported by native viewer");
            }
       } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e,"Method not found on call action");
        }
    }

    /**
     * Matches the name exactly and case-sensitively against customEvent1 through customEvent10;
     * "customEvent10" gives CUSTOM_EVENT10, while "CustomEvent1", "customEvent11" or null give
     * null.
     */
    private TrackEventType getCustomEventType(String analyticsEvent) {

        TrackEventType eventResult = null;

        if (analyticsEvent != null) {
            if (analyticsEvent.equals("customEvent1")){
                eventResult = TrackEventType.CUSTOM_EVENT1;
            } else if (analyticsEvent.equals("customEvent2")) {
                eventResult = TrackEventType.CUSTOM_EVENT2;
            } else if (analyticsEvent.equals("customEvent3")) {
                eventResult = TrackEventType.CUSTOM_EVENT3;
            } else if (analyticsEvent.equals("customEvent4")) {
                eventResult = TrackEventType.CUSTOM_EVENT4;
            } else if (analyticsEvent.equals("customEvent5")) {
                eventResult = TrackEventType.CUSTOM_EVENT5;
            } else if (analyticsEvent.equals("customEvent6")) {
                eventResult = TrackEventType.CUSTOM_EVENT6;
            } else if (analyticsEvent.equals("customEvent7")) {
                eventResult = TrackEventType.CUSTOM_EVENT7;
            } else if (analyticsEvent.equals("customEvent8")) {
                eventResult = TrackEventType.CUSTOM_EVENT8;
            } else if (analyticsEvent.equals("customEvent9")) {
                eventResult = TrackEventType.CUSTOM_EVENT9;
            } else if (analyticsEvent.equals("customEvent10")) {
                eventResult = TrackEventType.CUSTOM_EVENT10;
            }
        }

        return eventResult;
    }
}
