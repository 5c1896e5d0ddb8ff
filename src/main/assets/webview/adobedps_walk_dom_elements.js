/*
 * Injected by DpsWebViewClient.onPageFinished. Walks the page's elements and keeps those that
 * scroll on their own (overflow auto or scroll with more content than room), so the event bridge
 * can tell the viewer that a swipe over such an element belongs to the page:
 *   adobedps.canElementScroll(element, dx, dy)
 * dx/dy is the finger's movement; the element must be able to scroll the other way.
 */
(function () {
    var dps = window.adobedps = window.adobedps || {};

    dps.walkDomElements = function (root, visit) {
        var stack = [root];
        while (stack.length) {
            var node = stack.pop();
            if (node.nodeType === 1) {
                visit(node);
                for (var i = node.children.length - 1; i >= 0; i--) {
                    stack.push(node.children[i]);
                }
            }
        }
    };

    function overflows(style, axis) {
        var value = axis === 'x' ? style.overflowX : style.overflowY;
        return value === 'auto' || value === 'scroll';
    }

    function isScrollable(element) {
        if (element === document.body || element === document.documentElement) {
            return false; // the page itself is the web view's scroll, which the viewer knows
        }
        var style = window.getComputedStyle(element);
        return (overflows(style, 'x') && element.scrollWidth > element.clientWidth) ||
            (overflows(style, 'y') && element.scrollHeight > element.clientHeight);
    }

    dps.findScrollableElements = function () {
        var found = [];
        if (document.body) {
            dps.walkDomElements(document.body, function (element) {
                if (isScrollable(element)) {
                    found.push(element);
                }
            });
        }
        dps.scrollableElements = found;
        return found;
    };

    dps.canElementScroll = function (element, dx, dy) {
        var list = dps.scrollableElements || dps.findScrollableElements();
        var horizontal = Math.abs(dx) > Math.abs(dy);
        for (var node = element; node && node.nodeType === 1; node = node.parentNode) {
            if (list.indexOf(node) < 0) {
                continue;
            }
            if (horizontal) {
                // a finger moving right scrolls the content back towards its left edge
                if ((dx > 0 && node.scrollLeft > 0) ||
                    (dx < 0 && node.scrollLeft + node.clientWidth < node.scrollWidth)) {
                    return true;
                }
            } else if ((dy > 0 && node.scrollTop > 0) ||
                (dy < 0 && node.scrollTop + node.clientHeight < node.scrollHeight)) {
                return true;
            }
        }
        return false;
    };

    dps.findScrollableElements();
    // Content may change size later (images, fonts); look again then.
    window.addEventListener('load', dps.findScrollableElements, false);
    window.addEventListener('resize', dps.findScrollableElements, false);
})();
