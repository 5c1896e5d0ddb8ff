/*
 * Parses one bridge message into its action, path and data. All three are required, so
 * construction throws JSONException if any is missing.
 */
package com.solvilia.dpstips.native_.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        data = json.getJSONObject("data");
    }

    public String getDestination() {
        // Returns the path up to the first dot, so "dialogService.open" gives "dialogService"; a
        // path without dots is returned whole.
        return _pathPattern.split(path)[0];
    }
}
