/*
 * Relays JSON between native services and a page's JavaScript in one WebView. Incoming messages
 * from out are dispatched by event type: the bridge-init event records where the page's bridge
 * object lives, the ready event records the API version and id and then activates each registered
 * service, and the actions event routes actions to services by destination. Outgoing data is
 * posted as a javascript: URL on the UI thread and depends on the bridge location received
 * earlier.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.Version;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator {
	/**
	 * Compared with the serialized message length in sendToBridge; the value is 1,048,576
	 * characters.
	 */
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;
	@Inject
	ThreadUtils _threadUtils;

	/*
	 * JS methods
	 */

	@JavascriptInterface
	public void out(String messageList) {
		// Accepts one message object or an array of them, and other top-level values are ignored;
		// a failure partway through an array leaves earlier messages handled and skips the rest.
		try {
			Object value = new JSONTokener(messageList).nextValue();

			if (value instanceof JSONArray) {
				JSONArray messages = (JSONArray) value;

				int length = messages.length();
				for (int i = 0; i < length; i++) {
					processJson(messages.getJSONObject(i));
				}
			} else if (value instanceof JSONObject) {
				processJson((JSONObject) value);
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", messageList);
		}
	}

	/*
	 * Public methods
	 */

	public JsApiMediator(WebView webView) {
		_webView = webView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public void sendJsonUpdate(JSONObject data, String serviceName) {
		try {
			// Changes the caller's object in place before wrapping it in a one-element array.
			data.put("path", serviceName);

			JSONArray updateData = new JSONArray();
			updateData.put(data);

			sendToBridge(updateData, "_update");

		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/*
	 * Methods to be overridden
	 */
	protected String getJsApiReadyEventType() {
		return "";
	}

	protected String getJsApiActionsEventType() {
		return "";
	}

	/*
	 * Protected members to be accessed
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

	/*
	 * Private methods
	 */

	private void initializeServices() {
		// Services whose activate returns null are left out of the _initialize batch, and the
		// order follows service registration.
		JSONArray serviceJson = new JSONArray();
		for (JsApiService service : _services.values()) {
			JSONObject json = service.activate(this);
			if (json != null) {
				serviceJson.put(json);
			}
		}

		sendToBridge(serviceJson, "_initialize");
	}

	private void processJson(JSONObject json) throws JSONException {
		JSONObject event = json.getJSONObject("event");
		String eventType = event.getString("type");

		if (eventType.equals("BridgeInitialized")) {
			_bridgeLocation = event.getString("bridgeLocation");
		} else if (eventType.equals(getJsApiReadyEventType())) {
			_apiVersion = Version.fromString(event.getString("version"));
			_apiId = event.getString("id");

			DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);

			initializeServices();
		} else if (eventType.equals(getJsApiActionsEventType())) {
			JSONArray actions = event.getJSONArray("actions");
			int length = actions.length();

			for (int actionIndex = 0; actionIndex < length; actionIndex++) {
				JsApiAction action = new JsApiAction(actions.getJSONObject(actionIndex));

				// Actions addressed to a service that is not registered are dropped silently.
				if (_services.containsKey(action.getDestination()))
					_services.get(action.getDestination()).processAction(action);
			}
		}

	}

	private boolean canSendPartialInput() {
		if (_canSendPartialInput == null) {
			// Cached after the first call and true only for API versions above 1.0, so it needs
			// the ready event to have set _apiVersion.
			_canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
		}
		return _canSendPartialInput;
	}

	private void sendToBridge(final JSONArray messageArray, final String type) {
		final String messageString = messageArray.toString();

		if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {

		}
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The script splits the bridge location on dots and walks down from window, so
				// "a.b" resolves window.a.b, then calls its input with the message JSON as a
				// literal and the type.
				_webView.loadUrl(String.format(Locale.US,
						"javascript:(function(p){var o=window;for(var i=0;i<p.length;i++){o=o[p[i]];}o.input(%s,'%s');})(%s.split('.'))",
						messageString, type, JSONObject.quote(_bridgeLocation)));
			}
		});
	}

	/**
	 * Null until the ready event is processed.
	 */
	public String getId() {
		return _apiId;
	}

	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	private Boolean _canSendPartialInput = null;
	private WebView _webView = null;
}
