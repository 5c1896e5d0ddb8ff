/*
 * Exposes sign-in state to page JavaScript. getInitJson sends the current authentication flag,
 * user name and token; onActivate subscribes to the provider's authentication signal, and to the
 * token signal when the provider is an EntitlementService, pushing a fresh update each time either
 * fires. call handles displaySignIn by opening the sign-in screen on the current LibraryActivity.
 * getUpdateJson builds every payload, so init and live updates share one shape.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.app.Activity;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService{
    private AuthenticationProvider _authenticationProvider;
    /**
     * Kept in fields so the handlers stay referenced after onActivate; both are null until
     * onActivate runs.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider){
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate(){
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenicated) {
                try {
                    // Path is null here, so the update carries no path key, unlike the init JSON;
                    // the flag from the signal is used rather than re-reading the provider.
                    sendUpdate(getUpdateJson(null, isAuthenicated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // Only an EntitlementService has a token signal; other providers send authentication
        // changes alone.
        if(_authenticationProvider instanceof EntitlementService){
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String token) {
                    try {
                        // The token passed by the signal is not used; getTokenUpdateJson re-reads
                        // it from the service and sends only the token key.
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };
            ((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;
        try {
            initJson = this.getUpdateJson(this.getName(), _authenticationProvider.isAuthenticated());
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
            if(method.equals("displaySignIn")){
                // An already signed-in user gets nothing; other method names are ignored without
                // any log entry.
                if(!_authenticationProvider.isAuthenticated()){
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if(currentActivity instanceof LibraryActivity){
                        // showAuthentication works on the UI, which Android requires on the main
                        // thread, so it is posted there; if the current activity is not a
                        // LibraryActivity nothing happens.
                        currentActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                ((LibraryActivity)currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e,"Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String path) throws JSONException{
        return getUpdateJson(path, null);
    }

    /**
     * For example getUpdateJson(null, true) with token "abc" and no user name yields
     * {"update":{"isUserAuthenticated":true,"userName":"","token":"abc"}}, since org.json drops a
     * key put with null; with isAuthenticated null only the token is included.
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException{
        JSONObject initJson = new JSONObject();
        JSONObject updateJson = new JSONObject();
        String userName = null;
        String token = null;
        if(_authenticationProvider instanceof EntitlementService){
            EntitlementService entitlementService = (EntitlementService)_authenticationProvider;
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }
        initJson.put("path", path);
        if(isAuthenticated != null){
            updateJson.put("isUserAuthenticated", isAuthenticated);
            if(userName == null) userName = "";
            updateJson.put("userName", userName);
        }
        // The token key is always present, as an empty string when the provider is not an
        // EntitlementService or holds none.
        if(token == null) token = "";
        updateJson.put("token", token);

        initJson.put("update", updateJson);
        return initJson;
    }
}
