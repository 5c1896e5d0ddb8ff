/*
 * Exposes the folio currently open in the folio view as the readingService. Activation builds the
 * change handler, hooks signals on the current folio and subscribes to current-folio changes. Each
 * switch moves the per-folio hooks to the new folio and sends its full JSON, while per-folio
 * changes go out under the currentFolio path.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {

	private FolioViewModel _folioViewModel;
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

	@Inject
	public ReadingApi(FolioViewModel folioViewModel) {
		_folioViewModel = folioViewModel;
	}

	@Override
	public String getName() {
		return "readingService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject jsonVersionInfo = null;
		try {
			Folio currentFolio = getCurrentFolio();
			jsonVersionInfo = getFolioUpdateJson(currentFolio);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		return jsonVersionInfo;
	}

	@Override
	public JSONObject onActivate() {
		init();
		addFolioSignals(getCurrentFolio());
		_folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
		// init has already created the handler registered here.
		return super.onActivate();
	}

	protected void sendFolioUpdate(JSONObject jsonFolioUpdate, Folio folio) throws JSONException {
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("update", jsonFolioUpdate);
		// The folio argument is not used in the path, so every folio update targets
		// readingService.currentFolio.
		this.sendUpdate(jsonUpdate, "currentFolio");
	}

	@Override
	protected void init() {
		super.init();

		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {

			@Override
			public void onDispatch(ChangeSignalMessage<Folio> message) {
				onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
			}
		};

	}

	private Folio getCurrentFolio() {
		return _folioViewModel.getCurrentFolio();
	}

	private void onCurrentFolioChanged(Folio oldValue, Folio newValue) {
		removeFolioSignals(oldValue);
		// When the current folio becomes null, nothing is sent.
		if (newValue != null) {
			addFolioSignals(newValue);
			try {
				// No path is given, so the update goes to readingService itself, carrying the
				// update key currentFolio.
				sendUpdate(getFolioUpdateJson(newValue));
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}

	private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
		JSONObject json = new JSONObject();
		// Same shape as the init snapshot: {"path": "readingService", "update": {"currentFolio":
		// ...}}.
		json.put("path", getName());

		JSONObject update = new JSONObject();
		update.put("currentFolio", getFolioJson(folio));

		json.put("update", update);
		return json;
	}

}
