/*
 * Mediator for the library page that registers eight injected services under their own names and
 * answers to the LibraryAPIReady and LibraryAPIActions event types.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {
	@Inject
	AuthenticationApi _authenticationApi;
	@Inject
	LibraryApi _libraryApi;
	@Inject
	TransactionApi _transactionApi;
	@Inject
	DialogApi _dialogApi;
	@Inject
	SettingsApi _settingsApi;
	@Inject
	DeviceApi _deviceApi;
	@Inject
	ConfigurationApi _configurationApi;
	@Inject
	AnalyticsApi _analyticsApi;

	public LibraryApiMediator(WebView webView) {
		// The injected fields must already be set when super returns, since they are read right
		// away; they have no initializers, so nothing resets them afterwards. Registration order
		// is activation order.
		super(webView);
		_services.put(_authenticationApi.getName(), _authenticationApi);
		_services.put(_libraryApi.getName(), _libraryApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_settingsApi.getName(), _settingsApi);
	}

	protected String getJsApiReadyEventType() {
		return "LibraryAPIReady";
	}

	protected String getJsApiActionsEventType() {
		return "LibraryAPIActions";
	}
}
