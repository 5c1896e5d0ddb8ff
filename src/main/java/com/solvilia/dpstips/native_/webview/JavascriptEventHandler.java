/*
 * Callback for touch events reported from page JavaScript, plus scroll checks.
 */
package com.solvilia.dpstips.native_.webview;

public interface JavascriptEventHandler {
    public void onJSEvent(String name, int x, int y, int dx, int dy, boolean consumed);
    public boolean canScroll(int x, int y, int dx, int dy);
}
