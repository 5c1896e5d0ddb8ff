/*
 * Builds the JavaScript bridge mediator for a reading WebView. The constructor registers seven
 * web-facing services, covering reading, transactions, dialogs, device, configuration, analytics
 * and folio data, each under the name it reports. The two overrides give the base JsApiMediator
 * its ready and actions event type names.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {
    // Web Platform Dependencies
    @Inject
    TransactionApi _transactionApi;
    @Inject
    DialogApi _dialogApi;
    @Inject
    DeviceApi _deviceApi;
    @Inject
    ConfigurationApi _configurationApi;
    @Inject
    AnalyticsApi _analyticsApi;
    @Inject
    ReadingApi _readingApi;
    @Inject
    FolioDataApi _folioDataApi;


    public ReadingApiMediator(WebView webView) {
        super(webView);
        // Map the services to their names
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }

    /**
     * The base class asks for these two event type names instead of hard-coding them, so each
     * mediator subclass supplies its own pair.
     */
    @Override
    protected String getJsApiReadyEventType() {
        return "ReadingAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType() {
        return "ReadingAPIActions";
    }
}
