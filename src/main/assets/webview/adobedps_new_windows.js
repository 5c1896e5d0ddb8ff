/*
 * Injected by DpsWebViewClient.onPageFinished. A WebView ignores new windows and does not load
 * viewer links itself, so these go to the viewer through
 * _adobedps_native_overlay.openInNewWindow(url):
 *   - window.open(url)
 *   - links with target="_blank" (or any target other than _self, _parent, _top)
 *   - navto: and goto: links (navigation inside the folio)
 */
(function () {
    var dps = window.adobedps = window.adobedps || {};
    if (!window._adobedps_native_overlay || dps.newWindowsInstalled) {
        return;
    }
    dps.newWindowsInstalled = true;

    function open(url) {
        var a = document.createElement('a');
        a.href = String(url);
        window._adobedps_native_overlay.openInNewWindow(a.href);
    }

    // The early script may have run before this document existed, so route window.open here too.
    window.open = function (url) {
        if (url) {
            open(url);
        }
        return null;
    };

    function isViewerLink(href) {
        return /^(navto|goto):/i.test(href);
    }

    function opensNewWindow(anchor) {
        var target = (anchor.getAttribute('target') || '').toLowerCase();
        return target !== '' && target !== '_self' && target !== '_parent' && target !== '_top';
    }

    // Bubbling on window runs after the page's own handlers, so a page that cancels the click
    // itself (defaultPrevented) keeps it.
    window.addEventListener('click', function (event) {
        var node = event.target;
        while (node && !(node.tagName && node.tagName.toLowerCase() === 'a' && node.getAttribute('href'))) {
            node = node.parentNode;
        }
        if (!node || event.defaultPrevented) {
            return;
        }
        var href = node.getAttribute('href');
        if (isViewerLink(href) || opensNewWindow(node)) {
            event.preventDefault();
            open(isViewerLink(href) ? href : node.href);
        }
    }, false);
})();
