/*
 * Injected by DpsWebViewClient.onPageStarted into web overlays and HTML articles.
 * Sets up the shared namespace and routes window.open to the viewer before the page's own
 * scripts run (a WebView ignores new windows). Safe to run more than once.
 */
(function () {
    var dps = window.adobedps = window.adobedps || {};

    // Makes a URL absolute against the page, as the viewer needs a full URI.
    dps.absoluteUrl = dps.absoluteUrl || function (url) {
        var a = document.createElement('a');
        a.href = String(url);
        return a.href;
    };

    // Hands a URL to the viewer: navto:/goto: links, http(s) and file links, other schemes.
    dps.openInNewWindow = dps.openInNewWindow || function (url) {
        if (url && window._adobedps_native_overlay) {
            window._adobedps_native_overlay.openInNewWindow(dps.absoluteUrl(url));
            return true;
        }
        return false;
    };

    if (!dps.windowOpenRouted) {
        dps.windowOpenRouted = true;
        window.open = function (url) {
            dps.openInNewWindow(url);
            return null;
        };
    }
})();
