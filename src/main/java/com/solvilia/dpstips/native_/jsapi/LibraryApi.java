/*
 * Exposes the library's folio collection to JavaScript as the libraryService. Activation builds
 * the signal handlers, subscribes them to the folio map's add and remove signals and hooks
 * per-folio signals on folios already present. Later additions and removals are then pushed as add
 * or remove updates under folioMap, and per-folio changes under folioMap['id']. As a singleton,
 * one instance and its subscriptions serve every mediator that activates it.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {
	private LibraryModel _libraryModel;
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;

	@Inject
	LibraryApi(LibraryModel libraryModel) {
		_libraryModel = libraryModel;
	}

	/*
	 * Methods to be overridden
	 */
	@Override
	public JSONObject onActivate() {
		// init must run first, because it creates the handlers registered just below.
		init();
		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
		if (folioMap != null) {
			folioMap.getAddSignal().add(_folioAddedHandler);
			folioMap.getRemoveSignal().add(_folioRemovedHandler);

			for (Folio f : folioMap.values()) {
				addFolioSignals(f);
			}
		}
		return super.onActivate();
	}

	@Override
	public String getName() {
		return "libraryService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject jsonVersionInfo = null;
		try {
			JSONObject json = new JSONObject();
			json.put("path", getName());

			JSONObject update = new JSONObject();
			json.put("update", update);

			JSONArray folios = new JSONArray();
			SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
			// Iterates the result of clone() instead of the live map; if getFolios returns null,
			// the folioMap array is sent empty.
			Map<String, Folio> folioMap = libraryFolios != null ? libraryFolios.clone() : null;
			if (folioMap != null) {
				for (Folio f : folioMap.values())
					folios.put(getFolioJson(f));
			}
			update.put("folioMap", folios);

			jsonVersionInfo = json;
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		// Null on a JSON failure, and the mediator then leaves this service out of its initialize
		// batch.
		return jsonVersionInfo;
	}

	@Override
	protected void init() {
		super.init();
		_folioAddedHandler = new Signal.Handler<List<Folio>>() {

			@Override
			public void onDispatch(List<Folio> message) {
				onFolioAdded(message);
			}
		};

		_folioRemovedHandler = new Signal.Handler<List<Folio>>() {

			@Override
			public void onDispatch(List<Folio> message) {
				onFolioRemoved(message);
			}
		};

	}

	protected void sendFolioUpdate(JSONObject jsonFolioUpdate, Folio folio) throws JSONException {
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("update", jsonFolioUpdate);
		// For example, folio id "abc" gives the full path libraryService.folioMap['abc'].
		this.sendUpdate(jsonUpdate, "folioMap['" + folio.getId() + "']");
	}

	private void sendFolioMapUpdate(JSONObject jsonFolioUpdate) throws JSONException {
		this.sendUpdate(jsonFolioUpdate, "folioMap");
	}

	private void onFolioAdded(List<Folio> added) {
		try {
			JSONObject jsonUpdate = new JSONObject();
			JSONArray jsonFolios = new JSONArray();

			// Each new folio is subscribed before its JSON is added, so a JSON failure stops the
			// loop with earlier folios subscribed but no update sent.
			for (Folio f : added) {
				addFolioSignals(f);
				jsonFolios.put(getFolioJson(f));
			}
			jsonUpdate.put("add", jsonFolios);

			this.sendFolioMapUpdate(jsonUpdate);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	private void onFolioRemoved(List<Folio> removed) {
		try {
			JSONObject jsonUpdate = new JSONObject();
			JSONArray jsonFolios = new JSONArray();

			for (Folio f : removed) {
				removeFolioSignals(f);
				// Removed folios are identified only by their id.
				jsonFolios.put(f.getId());
			}
			jsonUpdate.put("remove", jsonFolios);

			this.sendFolioMapUpdate(jsonUpdate);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
}
