/*
 * Routes touch events reported by page JavaScript either to the web view or to the shared
 * FolioViewGestureDetector. It shares state with the DpsAbstractWebView: the gesture target
 * (UNKNOWN, WEBVIEW or CENTRAL), the stored latest down and up events, and the latest coordinates.
 * A touchmove that JavaScript consumed, or that the page can scroll, claims the gesture for the
 * web view. Otherwise, work posted to the main looper replays the stored events to the detector.
 * End events either cancel the detector's gesture or replay a down and an up to it.
 */
package com.solvilia.dpstips.native_.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    private final DpsAbstractWebView _webView;
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override
    public void onJSEvent(String name, int x, int y, int dx, int dy, final boolean consumed) {
        if ("touchstart".equals(name)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
        }
        if ("touchmove".equals(name)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // A touchmove that JavaScript already handled, or one the page could scroll itself,
            // goes to the web view.
            if (consumed || canScroll(x, y, dx, dy)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // Only a move that nothing has claimed yet is offered to the detector.
            if (!consumed && (_webView.getGestureTarget() == GestureTarget.UNKNOWN)) {

                // Retrieve the down event on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                        // This is checked when the posted task runs, not when the move arrived; if
                        // the detector has stopped handling the pointer by then, nothing is sent
                        // to it.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {

                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (down != null) {
                                // The replayed down is moved to its raw screen coordinates, so the
                                // detector gets positions in screen space rather than relative to
                                // the web view.
                                down.setLocation(down.getRawX(), down.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", down.hashCode(), down.getAction(), down.getX(), down.getY(), down.getRawX(), down.getRawY());
                                _centralGestureDetector.onTouchEvent(down);
                                down.recycle();
                            }

                            // Builds a move at the web view's latest coordinates, with zero down
                            // and event times and no meta state.
                            MotionEvent move = MotionEvent.obtain(0, 0,  MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", move.hashCode(), move.getAction(), move.getX(), move.getY(), move.getRawX(), move.getRawY());
                            _centralGestureDetector.onTouchEvent(move);

                            // A CANCEL copy of the move is given to the web view so that it drops
                            // the gesture the detector now owns.
                            MotionEvent webview = MotionEvent.obtain(move);
                            webview.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(webview);

                            webview.recycle();
                            move.recycle();
                        }
                        else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        }
        else if ("touchend".equals(name) ||
                "touchcancel".equals(name) ||
                "touchleave".equals(name)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // When the web view owned the gesture, its up event is turned into a CANCEL so
                    // the detector abandons any gesture it began.
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        MotionEvent end = _webView.retrieveLatestUpEventForConsumption();
                        if (end != null) {
                            end.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", end.hashCode(), end.getAction(), end.getX(), end.getY(), end.getRawX(), end.getRawY());
                            _centralGestureDetector.onTouchEvent(end);
                            end.recycle();
                        }
                    } else {
                        // Otherwise the detector gets the stored down and then the up, from a
                        // further posted task, so it sees the whole touch.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                                if (down != null) {
                                    _centralGestureDetector.onTouchEvent(down);
                                    down.recycle();
                                }

                                MotionEvent end = _webView.retrieveLatestUpEventForConsumption();
                                if (end != null) {
                                    _centralGestureDetector.onTouchEvent(end);
                                    end.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int x, int y, int dx, int dy) {
        int slope;

        // Integer division truncates the slope: dx=3, dy=2 gives 0 (horizontal); dx=2, dy=3 gives
        // 1 (vertical); and dx=-2, dy=5 gives abs(-2)=2.
        if (dx != 0) {
            slope = Math.abs(dy / dx);
        }
        else {
            // A purely vertical move, dx=0, counts as vertical and avoids dividing by zero.
            slope = Integer.MAX_VALUE;
        }

        // Only positive coordinates and deltas count: dx=-4, dy=1 gives slope 0, yet it fails dx >
        // 0 and returns false.
        boolean scrollable = (
                    (slope < 1 && _webView.isOffsetX() && x > 0 && dx > 0) ||
                    (slope >= 1 && _webView.isOffsetY() && y > 0 && dy > 0));

        return scrollable;
    }
}
