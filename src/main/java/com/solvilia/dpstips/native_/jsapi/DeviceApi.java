/*
 * Tells page JavaScript about the device and its network. getInitJson sends identifiers, OS
 * version, purchasing availability and current connectivity under this service's path. onActivate
 * subscribes to the network signal from NetworkUtils, so each later change is pushed as an update
 * holding only networkType and isOnline.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.NetworkType;
import com.solvilia.dpstips.native_.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService{
    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    PurchasingServiceFactory _purchasingServiceFactory;
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @Inject
    DeviceApi(
            DeviceUtils deviceUtils,
            NetworkUtils networkUtils,
            PurchasingServiceFactory purchasingServiceFactory) {
        this._deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        this._purchasingServiceFactory = purchasingServiceFactory;
    }


    @Override
    public String getName() {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson(){
        // Null is returned after logging if any put throws.
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            JSONObject updateJson = new JSONObject();
            initJson.put("path", this.getName());
            updateJson.put("deviceId", this._deviceUtils.getDeviceId());
            updateJson.put("os", "Android " + Build.VERSION.RELEASE);
            updateJson.put("deviceName", this._deviceUtils.getDeviceName());
            // Purchasing counts as enabled whenever the factory returns any service, with null
            // meaning none.
            updateJson.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            updateJson.put("isOnline", _networkUtils.isOnline());
            updateJson.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The visitor ID sent is the same device ID as above.
            updateJson.put("omnitureVisitorId", this._deviceUtils.getDeviceId());
            initJson.put("update", updateJson);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }
        return initJson;
    }

    @Override
    public JSONObject onActivate(){

        // Built on each onActivate and kept in a field so the handler object stays referenced.
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo networkInfo) {
                JSONObject initJson = new JSONObject();
                JSONObject updateJson = new JSONObject();
                // A null NetworkInfo counts as offline; for example a disconnected Wi-Fi info
                // gives isOnline false and networkType UNKNOWN, since the type is derived only for
                // connected networks.
                boolean isOnline = networkInfo != null && networkInfo.isConnected();
                try {
                    updateJson.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    updateJson.put("isOnline", isOnline);
                    initJson.put("update", updateJson);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                // Runs after the catch, so it is reached whether or not building the JSON
                // succeeded; the update carries no path key, unlike the init JSON.
                sendUpdate(initJson);
            }
        };
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // The base class's result is returned unchanged after the handler is added.
        return super.onActivate();
    }
}
