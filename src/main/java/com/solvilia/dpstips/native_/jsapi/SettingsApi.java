/*
 * Exposes a settings service to the web page under the name "settingsService". getInitJson reports
 * whether analytics tracking is enabled. call opens the native settings screen when the page sends
 * the method "displaySettingsDialog". After onActivate, every dispatch of the tracker's enabled
 * signal pushes a fresh analytics update to the page.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.settings.SettingsActivity;
import com.solvilia.dpstips.native_.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {

    /**
     * Created in onActivate and added to the tracker's enabled signal; it stays null until then.
     */
    private Signal.Handler<Boolean> _changeHandler = null;
    private TrackerService _trackerService;

    @Inject
    public SettingsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        return "settingsService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The init message is nested three levels deep, for example
        // {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":true,"isSupported":true}}}}.
        // On any JSONException the method returns null rather than a partly built object.
        JSONObject obj = null;
        try {
            obj = new JSONObject();

            // Analytics tracking status Message
            JSONObject update = new JSONObject();

            obj.put("path", getName());

            JSONObject isEnabled = new JSONObject();
            isEnabled.put("isEnabled", _trackerService.getTrackerEnabled());
            isEnabled.put("isSupported", true);

            JSONObject analytics = new JSONObject();
            analytics.put("update", isEnabled);

            update.put("analytics", analytics);
            obj.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            obj = null;
        }

        return obj;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // getString throws JSONException when the "method" key is missing, which ends up in
            // the warning at the catch below.
            String rpcMethod = action.data.getString("method");

            if (rpcMethod.equals("displaySettingsDialog")) {
                Activity activity = MainApplication.getCurrentActivity();
                Intent intent = new Intent(activity, SettingsActivity.class);
                // REORDER_TO_FRONT brings an existing SettingsActivity in the task forward instead
                // of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 0);
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    @Override
    public JSONObject onActivate() {
        // Live updates carry only isEnabled; isSupported is sent only in the init message.
        _changeHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean aBoolean) {
                JSONObject response = new JSONObject();
                JSONObject obj = new JSONObject();

                try {
                    response.put("path", getName());
                    obj.put("isEnabled", aBoolean);
                    response.put("update", obj);
                    // For example, disabling tracking sends
                    // {"path":"settingsService","update":{"isEnabled":false}} with the key
                    // "analytics".
                    sendUpdate(response, "analytics");
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);
        return super.onActivate();
    }
}
