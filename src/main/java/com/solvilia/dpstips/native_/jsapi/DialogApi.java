/*
 * Answers "dialogService" calls from the JavaScript bridge. call reads a method name and a URL
 * from the action data. For "open" it shows the URL in the app's WebViewActivity, and for
 * "openExternal" it hands the URL to ExternalIntentHandler; any other method name is only logged.
 * The handler arrives through the constructor, supplied by the injection adapter.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.WebViewActivity;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The result is {"path": "dialogService"}; a JSONException returns null rather than a
        // partial object.
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            initJson.put("path", getName());
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }
        return initJson;
    }

    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            // Both keys are read with getString, so a missing "url" throws and lands in the catch
            // even when the method is unsupported. Method names are compared case-sensitively.
            String methodStr = jsApiAction.data.getString("method");
            String url = jsApiAction.data.getString("url");
            if (methodStr.equals("open")) {
                openUrl(url);
            }
            else if (methodStr.equals("openExternal")) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            }
            else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String url) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        // Starting WebViewActivity needs a live activity as context; with none, the request is
        // logged and dropped.
        if(currentActivity != null) {
            Intent viewUrlIntent = new Intent(currentActivity, WebViewActivity.class);
            viewUrlIntent.putExtra("url", url);
            // REORDER_TO_FRONT brings an existing WebViewActivity in the task to the front instead
            // of stacking a second one, while the intent still carries the URL in its "url" extra.
            viewUrlIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(viewUrlIntent);
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
