/*
 * Answers configuration queries from page JavaScript. getInitJson sends the application ID,
 * marketing version and viewer version once under this service's path. call supports only
 * canOpenURL, which asks ExternalIntentHandler whether a URL can be handled and sends the yes or
 * no answer back tagged with the caller's callbackId.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.net.Uri;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(
            DeviceUtils deviceUtils,
            ExternalIntentHandler externalIntentHandler) {
        this._deviceUtils = deviceUtils;
        this._externalIntentHandler = externalIntentHandler;
    }

    @Override
   public String getName() { return "configurationService"; }

   @Override
    protected JSONObject getInitJson(){
       // Returns null after logging if any put fails.
       JSONObject initJson = null;
       try {
           initJson = new JSONObject();
           JSONObject updateJson = new JSONObject();
           initJson.put("path", this.getName());

           updateJson.put("applicationID", _deviceUtils.getApplicationId());
           updateJson.put("applicationVersion", _deviceUtils.getMarketingVersion());
           updateJson.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

           initJson.put("update", updateJson);
       } catch (JSONException e) {
           DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
           initJson = null;
       }
        return initJson;
    }

    @Override
    protected void call(final JsApiAction action){
       try {
            String method = action.data.getString("method");
            if(method.equals("canOpenURL")){
                // Both keys are read with getString, so a missing url or callbackId throws and is
                // logged below; an empty value instead skips the reply silently.
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");

                if(!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject initJson = new JSONObject();
                    JSONObject updateJson = new JSONObject();

                    // Echoing callbackId lets the page match this reply to its request; the reply
                    // has no path key, unlike the init JSON.
                    updateJson.put("callbackId", callbackId);
                    updateJson.put("urlCanBeOpened", canUrlBeOpened(url));

                    initJson.put("update", updateJson);
                    this.sendUpdate(initJson);
                }
            }else{
                // Unknown method names are logged and get no reply.
                DpsLog.w(DpsLogCategory.JS_BRIDGE,"Warning: the method received from javascript is not supported by native viewer");
            }
       } catch (JSONException e) {
           DpsLog.w(DpsLogCategory.JS_BRIDGE, e,"Method not found on call action");
       }
    }

    /**
     * Any exception from parsing or from the handler is swallowed and counts as false, so such
     * failures reach the page as urlCanBeOpened false instead of an error.
     */
    private boolean canUrlBeOpened(String url) {
        boolean canBeOpened = false;

        try {
            Uri uri = Uri.parse(url);
            canBeOpened = this._externalIntentHandler.canHandleUri(uri);
        }
        catch (Exception ex) {
            // A URL that cannot be parsed or handled is reported as not openable
        }

        return canBeOpened;
    }
}
