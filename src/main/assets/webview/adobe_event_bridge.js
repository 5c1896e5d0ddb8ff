/*
 * Injected by DpsWebViewClient.onPageFinished into web overlays and HTML articles.
 * Reports the page's touch events to the viewer, which decides whether the web view or the
 * folio (page turning) handles a gesture:
 *   _adobedps_native_overlay.jsEvent(type, pageX, pageY, dx, dy, defaultPrevented)
 * type is touchstart, touchmove, touchend, touchcancel or touchleave; dx/dy is the movement since
 * touchstart; defaultPrevented tells whether the page (or a scrollable element under the finger)
 * takes the gesture. The viewer replaces the marker below with true on API level 15, where a
 * page's preventDefault is not reliable and the viewer is asked instead (api15CanScroll).
 */
(function () {
    var IS_API_15 = VALUE_FROM_JAVA__IS_API_15;
    var dps = window.adobedps = window.adobedps || {};
    var bridge = window._adobedps_native_overlay;
    if (!bridge || dps.eventBridgeInstalled) {
        return;
    }
    dps.eventBridgeInstalled = true;

    var startX = 0, startY = 0, lastX = 0, lastY = 0;

    function point(event) {
        var touches = (event.changedTouches && event.changedTouches.length) ? event.changedTouches : event.touches;
        return (touches && touches.length) ? touches[0] : null;
    }

    function send(type, x, y, dx, dy, consumed) {
        bridge.jsEvent(type, Math.round(x), Math.round(y), Math.round(dx), Math.round(dy), !!consumed);
    }

    // Listeners on window in the bubbling phase run after the page's own handlers, so
    // defaultPrevented already holds the page's answer.
    window.addEventListener('touchstart', function (event) {
        var p = point(event);
        if (!p) {
            return;
        }
        startX = lastX = p.pageX;
        startY = lastY = p.pageY;
        send('touchstart', startX, startY, 0, 0, event.defaultPrevented);
    }, false);

    window.addEventListener('touchmove', function (event) {
        var p = point(event);
        if (!p) {
            return;
        }
        lastX = p.pageX;
        lastY = p.pageY;
        var dx = lastX - startX, dy = lastY - startY;
        var consumed = event.defaultPrevented ||
            (typeof dps.canElementScroll === 'function' && dps.canElementScroll(event.target, dx, dy));
        if (IS_API_15 && !consumed) {
            consumed = bridge.api15CanScroll(Math.round(lastX), Math.round(lastY), Math.round(dx), Math.round(dy));
        }
        send('touchmove', lastX, lastY, dx, dy, consumed);
    }, false);

    function end(event) {
        var p = point(event);
        if (p) {
            lastX = p.pageX;
            lastY = p.pageY;
        }
        send(event.type, lastX, lastY, lastX - startX, lastY - startY, event.defaultPrevented);
    }
    window.addEventListener('touchend', end, false);
    window.addEventListener('touchcancel', end, false);
    window.addEventListener('touchleave', end, false);
})();
