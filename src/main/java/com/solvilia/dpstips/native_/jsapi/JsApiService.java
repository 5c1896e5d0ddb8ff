/*
 * Base for a named service shared by one or more mediators. activate registers a mediator and runs
 * onActivate only on the first call, so a subclass can subscribe to its models there; every call
 * returns the init snapshot. sendUpdate fans an update out to all registered mediators while
 * active, and processAction hands incoming actions to add or call.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

abstract public class JsApiService {
	protected boolean _active = false;
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

	/*
	 * Public methods
	 */

	public JSONObject onActivate() {
		// Initialize the service to be returned in the init call
		return getInitJson();
	}

	public JSONObject activate(JsApiMediator mediator) {
		_mediators.add(mediator);

		if (!_active) {
			_active = true;
			return onActivate();
		} else {
			return getInitJson();
		}
	}

	abstract public String getName();

	public void processAction(JsApiAction action) {
		if (action.action.equals("add")) {
			add(action);
		} else if (action.action.equals("call")) {
			call(action);
		} else {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
		}
	}

	/*
	 * Methods to be overridden
	 */
	protected void add(JsApiAction action) {
	}

	protected void call(JsApiAction action) {
	}

	abstract protected JSONObject getInitJson();

	/*
	 * Protected methods to be called
	 */
	protected void sendUpdate(JSONObject data) {
		sendUpdate(data, null);
	}

	protected void sendUpdate(JSONObject data, String path) {
		if (_active) {
			String completePath = getName();

			if (!Strings.isNullOrEmpty(path)) {
				// For example, name "libraryService" and path "folioMap" give
				// "libraryService.folioMap"; a null or empty path gives the name alone.
				completePath += "." + path;
			}

			for (JsApiMediator mediator : _mediators) {
				mediator.sendJsonUpdate(data, completePath);
			}
		}
	}
}
