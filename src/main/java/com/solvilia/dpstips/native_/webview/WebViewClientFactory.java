/*
 * Each call builds a new InAppBrowserClient, while the factory itself is one shared instance in
 * the graph.
 */
package com.solvilia.dpstips.native_.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for constructing WebViewClient instances.
 */
@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }
}
