package com.solvilia.dpstips.native_.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.IScalableContent;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.VisibilityOverrider;
import com.solvilia.dpstips.native_.jsapi.JsApiMediator;
import com.solvilia.dpstips.native_.jsapi.ReadingApiMediator;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.web.DpsWebChromeClient;
import com.solvilia.dpstips.native_.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * An abstract base class for WebViews that host HTML content inside the viewer.
 * <p/>
 * One of the primary responsibilities of this base class is deciding whether touch events belong
 * to the WebView or to the central gesture detector, and routing them accordingly.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView
        extends WebView
        implements IContent,
        IScalableContent,
        HasOnDoubleTapListener,
        HasOnGestureListener,
        VisibilityOverrider {

    //----------------------------------------------------------------------------------------------
    // Enum: Direction
    //----------------------------------------------------------------------------------------------

    /**
     * The direction of horizontal motion as evaluated in {@link #routeEvent(MotionEvent)}.
     */
    private enum Direction {
        /**
         * No perceived direction yet.
         */
        NONE,

        /**
         * Motion towards the left.
         */
        LEFT,

        /**
         * Motion towards the right.
         */
        RIGHT
    }

    //----------------------------------------------------------------------------------------------
    // Class: GestureMotionState
    //----------------------------------------------------------------------------------------------

    /**
     * Encapsulates the horizontal motion state of the current gesture, tracked through the
     * on-screen x position of this view.
     */
    private class GestureMotionState {

        /**
         * The on-screen x position of this view when the gesture began. Crossing it again in the
         * current direction may hand the gesture over to the WebView.
         */
        public int offsetXPos = 0;

        /**
         * The on-screen x position of this view at the previous move event.
         */
        public int prevXPos = 0;

        /**
         * The latest-known direction of the horizontal motion.
         */
        public Direction direction = Direction.NONE;

        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Private Fields
    //----------------------------------------------------------------------------------------------

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;

    @Inject
    protected FolioViewGestureListener _centralGestureListener;

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    WebViewUtils _webViewUtils;

    /**
     * The listener returned both as the gesture listener and as the double tap listener of this
     * WebView.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;

    /**
     * An instance of the {@link IContentLifecycle} interface by which this
     * object will use for determining key lifecycle and life-cycle blocking state management and
     * directives.
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    /**
     * The boolean value that determines if content should be forced to scale to fit on the screen.
     * This value is only utilized in the setup of the underlying {@link WebView} as soon
     * as content is being loaded.
     */
    protected boolean _scaleContentToFit = true;

    /**
     * The boolean value that determines if content should use a transparent background in the
     * rendering process of the {@link WebView}.
     */
    protected boolean _useTransparentBackground = false;

    /**
     * The boolean value that determines if the underlying {@link WebView} should operate in a
     * touch-enabled state.
     */
    protected boolean _userInteractionEnabled = true;

    /**
     * The {@link Uri} that was assigned to this object.
     */
    protected Uri _uri = null;

    /**
     * The fragment to append to {@link #_uri} on the next load. It is consumed when the URL is
     * loaded.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<>(null);

    /**
     * The boolean value that ensures that content only gets loaded with {@link WebView} one time.
     * This value is examined at the onset of a {@link #loadContent} request.
     */
    protected boolean _hasLoaded = false;
    protected boolean _loadCompleted = false;

    protected void setReadingApiEnabled(boolean enabled) {

        if (enabled) {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        }
        else {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }

    }

    /**
     * An object that will be responsible for handling activity resumed signaling.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(final Activity activity) {

            if (activity instanceof FolioActivity) {
                onResume();
            }

        }

    };

    /**
     * An object that will be responsible for handling activity paused signaling.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(final Activity activity) {

            if (activity instanceof FolioActivity) {
                onPause();
            }

        }
    };

    /**
     * This runnable is posted with a delay from {@link #onTouchEvent(MotionEvent)}.
     * It is removed when the down event is answered. If it is not answered, then after the delay
     * the cached MotionEvents are replayed to the central gesture detector.
     */
    private Runnable _replayToCentral = new Runnable() {

        @Override
        public void run() {
            if (!_downReturned) {
                for (MotionEvent event : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW,
                            "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(event);
                }
            }
        }

    };

    /**
     * Reset to false whenever a new gesture begins.
     */
    protected boolean _hasSentDownToWebView = false;

    /**
     * The intended target for this instance's gesture.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /**
     * A copy of the last {@code ACTION_DOWN} event received in {@link #onTouchEvent(MotionEvent)},
     * or {@code null} once it has been retrieved for consumption.
     */
    private MotionEvent _latestDownEvent = null;

    /**
     * A copy of the last {@code ACTION_UP} event received in {@link #onTouchEvent(MotionEvent)},
     * or {@code null} once it has been retrieved for consumption or a new gesture has begun.
     */
    private MotionEvent _latestUpEvent = null;

    /**
     * Copies of the touch events that have not yet been answered, so they can be replayed to the
     * central gesture detector.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<>();

    /**
     * The raw x position of the latest touch event.
     */
    private float _latestX;

    /**
     * The raw y position of the latest touch event.
     */
    private float _latestY;

    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    protected final ActivityLifecycleService _activityLifecycleService;

    private final int[] _viewLocation = new int[2];

    /**
     * An internal counter which reflects the number of events which have not been answered via
     * {@link #setDownReturned(boolean)}.
     */
    private int _numUnansweredEvents = 0;

    private volatile boolean _downReturned;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    public DpsAbstractWebView(final Context context,
                              String resourceId,
                              final ActivityLifecycleService activityLifecycleService) {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;
        initViews(resourceId);

        // Serves as both the gesture listener and the double tap listener of this view.
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    //----------------------------------------------------------------------------------------------
    // @Override IScalableContent Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void setScalingFactor(final float anchorScalingFactor,
                                 final float scalingFactor,
                                 final Rect zoomedBounds,
                                 final boolean force) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (Float.compare(anchorScalingFactor, scalingFactor) != 0) {
                if (getLayerType() != LAYER_TYPE_SOFTWARE) {
                    DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                    this.setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // IContent Methods
    //----------------------------------------------------------------------------------------------

    /**
     * Loads the assigned URL if it has not been loaded yet, then makes this view visible and
     * reports a full ready state to the lifecycle delegate.
     *
     * @return a boolean value which represents if a new content load was actually fired.
     */
    public boolean loadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);

        boolean didLoad = false;

        // This check will make sure that the any content only loads one time.
        // This flag gets reset in the unloadContent() process.
        if (!_hasLoaded) {

            if (_scaleContentToFit) {
                this.getSettings().setLoadWithOverviewMode(true);
                this.getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground) {
                setBackgroundColor(0x00000000);

                // Transparent backgrounds on ICS are rendered with a software layer.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }

            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                Uri.Builder builder = _uri.buildUpon();
                builder.encodedFragment(_namedAnchor.getAndSet(null));
                String url = builder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
                loadUrl(url);
                _hasLoaded = true;
            }
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

            didLoad = true;
        }

        makeVisible();

        // Now notify our delegate that we are fully ready.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        return didLoad;
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // Keep this view from becoming visible while its content is cleared.
        _lifecycleDelegate.addVisibilityBlocker(this);

        loadUrl("about:blank");

        // Set this back to false because our content has now been unloaded.
        _hasLoaded = false;

        _loadCompleted = false;

        // Tell our lifecycle delegate that we aren't contributing to memory or presence of content.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
    }

    public void onPageFinished() {
        _loadCompleted = true;
    }

    //----------------------------------------------------------------------------------------------
    // Overriddes of View Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
            if (IContentLifecycle.LifecycleState.IN_VIEW == state) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (imm.isAcceptingText()) {
                        // Toggle the layer type to force the WebView to redraw while the keyboard is shown.
                        DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                }
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Routes touch events either to the WebView or to the central gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        final int targetAPI = 15;
        if (Build.VERSION.SDK_INT > targetAPI) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        boolean toReturn = false;
        if (_userInteractionEnabled && _loadCompleted) {
            int action = motionEvent.getActionMasked();
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                // ignore, since the central gesture detector is already handling a pointer
            }
            else {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                            && _latestDownEvent != null) {
                        // Cancel the current WebView gesture, then resend the latest down event
                        MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);

                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancelEvent);

                        super.onTouchEvent(_latestDownEvent);
                    }
                }

                int[] location = new int[2];
                this.getLocationOnScreen(location);

                // record this event for later retrieval
                if (action == MotionEvent.ACTION_DOWN) {
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(motionEvent, location);
                }
                // If we have an event that terminates a gesture, release the pointer.
                else if (action == MotionEvent.ACTION_UP) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                    setLatestUpEvent(MotionEvent.obtain(motionEvent)); // recording so it can be sent later
                }
                else if (action == MotionEvent.ACTION_CANCEL) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }

                // On ICS, events may go unanswered, so while the gesture target is still unknown
                // they are cached and possibly replayed to the central gesture detector.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                    if (getGestureTarget() == GestureTarget.UNKNOWN) {

                        // If too many events remain unanswered, stop waiting and decide the
                        // target from the cached motion.
                        if (_numUnansweredEvents > 3) {
                            DpsLog.w(DpsLogCategory.WEBVIEW,
                                    "Too many unanswered events so cutting our losses to allow folio navigation.");

                            // If the WebView can scroll in the direction of the cached motion, it
                            // keeps the gesture.
                            final int xDiff = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(
                                    _motionEventCache.size() - 1).getX());
                            final int yDiff = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(
                                    _motionEventCache.size() - 1).getY());

                            if (canWebViewScroll(xDiff, yDiff)) {
                                setGestureTarget(GestureTarget.WEBVIEW);
                            }
                            else {
                                // send all unanswered events to viewer to handle now
                                setGestureTarget(GestureTarget.CENTRAL);
                                for (MotionEvent cachedEvent : _motionEventCache) {
                                    DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].",
                                            action,
                                            cachedEvent.getRawX(),
                                            cachedEvent.getRawY());
                                    _centralGestureDetector.onTouchEvent(cachedEvent);
                                }
                                // ensure the webview is reset
                                if (_latestDownEvent != null) {
                                    MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    consumeTouchEvent(cancelEvent);
                                }
                            }

                        }
                        else {

                            // On ACTION_UP, replay the cached events to the central view after a
                            // delay unless the down event is answered first.
                            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                                postDelayed(_replayToCentral, 100);
                            }
                        }

                        // if the down event hasn't been answered yet, cache the events so that
                        // they can be replayed to the viewer
                        if (!_downReturned) {
                            _numUnansweredEvents++;
                            _motionEventCache.add(MotionEvent.obtain(motionEvent));
                        }
                    }
                }

                // Save this stuff for later.
                _latestX = motionEvent.getRawX();
                _latestY = motionEvent.getRawY();

                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s",
                        action,
                        motionEvent.getRawX(),
                        motionEvent.getRawY(),
                        _gestureTarget);
                routeEvent(motionEvent);

                toReturn = true;

            } // end else

        }
        else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                    _userInteractionEnabled, _loadCompleted);
        }
        return toReturn;
    }


    //----------------------------------------------------------------------------------------------
    // @Override HasOnGestureListener Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    //----------------------------------------------------------------------------------------------
    // @Override VisibilityOverrider Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean actingVisible() {
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent toReturn = getLatestDownEvent();

        // Set this back to null so we know we've used it.
        setLatestDownEvent(null);
        return toReturn;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent toReturn = getLatestUpEvent();

        setLatestUpEvent(null);
        return toReturn;
    }

    /**
     * Returns a float representative of the latest-known x position of the most recent
     * {@link MotionEvent}.
     */
    public float getLatestX() {
        return _latestX;
    }

    /**
     * Returns a float representative of the latest-known y position of the most recent
     * {@link MotionEvent}.
     */
    public float getLatestY() {
        return _latestY;
    }

    public void setDownReturned(boolean result) {
        _downReturned = result;
        // We got a return, so don't timeout
        removeCallbacks(_replayToCentral);
    }

    /**
     * Passes the event straight to the underlying {@link WebView}, bypassing the routing done in
     * {@link #onTouchEvent(MotionEvent)}.
     */
    public void consumeTouchEvent(MotionEvent motionEvent) {
        if (motionEvent != null) {
            super.onTouchEvent(motionEvent);
        }
        else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * Returns {@code true} if the user has scrolled the web page along the horizontal axis.
     */
    public boolean isOffsetX() {
        int xOffset = getScrollX();
        return (xOffset > 0);
    }

    /**
     * Returns {@code true} if the user has scrolled the web page along the vertical axis.
     */
    public boolean isOffsetY() {
        int yOffset = getScrollY();
        return (yOffset > 0);
    }

    /**
     * Returns {@code true} if the WebView is allowed to process touch events that it's given.
     */
    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * Returns a {@code GestureTarget} enum representing which object is intended to receive gesture
     * information as fed by the Android callbacks.
     */
    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget target) {
        _gestureTarget = target;
    }

    /**
     * Returns the last MotionEvent recorded on an {@code ACTION_DOWN} operation by
     * {@link #onTouchEvent}, or {@code null} if it has already been retrieved for consumption.
     */
    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Applies a software or hardware layer type to the {@link WebView}.
     *
     * @param layerType - the desired layer type.
     * @return {@code true} if the layer type was applied.
     */
    @Override
    public boolean setLayerType(final int layerType) {

        boolean didSetLayerType = false;

        if ((layerType == LAYER_TYPE_SOFTWARE) || (layerType == View.LAYER_TYPE_HARDWARE)) {
            didSetLayerType = true;
            super.setLayerType(layerType, null);
        }
        return didSetLayerType;
    }

    /**
     * Always returns 0.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    //----------------------------------------------------------------------------------------------
    // Package-level Methods
    //----------------------------------------------------------------------------------------------

    /**
     * Removes this view's visibility blocker from the lifecycle delegate.
     */
    void makeVisible() {
        _lifecycleDelegate.removeVisibilityBlocker(this);

        // Force the WebView to update its internal scroll state.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    //----------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------


    @SuppressLint("NewApi")
    void initViews(String resourceId) {

        _webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        addJavascriptInterface(new DpsWebViewJavascriptInterface(
                new JavascriptEventToViewerGesture(this), resourceId), "_adobedps_native_overlay");

        setWebViewClient(new DpsWebViewClient());

        setWebChromeClient(new DpsWebChromeClient());
    }

    private void setLatestDownEvent(MotionEvent event) {
        _latestDownEvent = event;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent event) {
        _latestUpEvent = event;
    }

    /**
     * Routes the {@code motionEvent} to the appropriate target. While the central view is the
     * target, the horizontal motion of this view is tracked; once it crosses back over its starting
     * position in a direction the WebView can still scroll, the WebView becomes the target.
     *
     * @param motionEvent
     */
    private void routeEvent(MotionEvent motionEvent) {
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Check the direction of motion of the view.
                getLocationOnScreen(_viewLocation);
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                }
                else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                if ((_gestureMotionState.direction == Direction.LEFT) &&
                        (_gestureMotionState.prevXPos > _gestureMotionState.offsetXPos) &&
                        (_viewLocation[0] <= _gestureMotionState.offsetXPos)) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
                else if ((_gestureMotionState.direction == Direction.RIGHT) &&
                        (_gestureMotionState.prevXPos < _gestureMotionState.offsetXPos) &&
                        (_viewLocation[0] >= _gestureMotionState.offsetXPos)) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(motionEvent);
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                        || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // the WebView still receives the end of the gesture
                    super.onTouchEvent(motionEvent);
                }
            }
            else {
                super.onTouchEvent(motionEvent);
            }

        }
        else {
            super.onTouchEvent(motionEvent);
        }
    }

    private void sendToCentral(MotionEvent motionEvent) {
        motionEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
        _centralGestureDetector.onTouchEvent(motionEvent);
    }

    private boolean canWebViewScroll(int dX, int dY) {
        boolean canScroll = true;
        float intentSlope = 1f;
        if (dX != 0) {
            intentSlope = Math.abs((float) dY / (float) dX);
        }
        else if (dY != 0) {
            intentSlope = Float.MAX_VALUE;
        }

        if (intentSlope > 1) {
            int vScrollOffset = getVerticalScrollOffset();
            if (dY < 0) { // finger DOWN    scrolling UP
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.",
                            vScrollOffset);
                }
                else {
                    canScroll = false;
                }
            }
            else if (dY > 0) { // finger UP
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();
                int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
                if (availableY > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger UP / scrolling DOWN. Returning true since availableY =%d.",
                            availableY);
                }
                else {
                    canScroll = false;
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                        "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.",
                        intentSlope);
                canScroll = false;
            }
        }
        else {
            int hScrollOffset = getHorizontalScrollOffset();
            if (dX < 0) { // finger RIGHT  scrolling LEFT
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.",
                            hScrollOffset);
                }
                else {
                    canScroll = false;
                }
            }
            else if (dX > 0) { // finger LEFT
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();
                int availableX = hScrollRange - (hScrollExtent + hScrollOffset);

                if (availableX > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.",
                            availableX);
                }
                else {
                    canScroll = false;
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                        "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.",
                        intentSlope);
                canScroll = false;
            }

        } // end else \ slope is <= 1, so we know we're dealing with an X-centric issue
        return canScroll;
    }

    /**
     * Resets the stored events and gesture state at the start of a new gesture.
     */
    private void resetGestureState(MotionEvent motionEvent, int[] location) {
        MotionEvent previousUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (previousUpEvent != null) {
            previousUpEvent.recycle();
        }

        // Set the ref to the latest down touch event. This will persist until the
        // next down is ready.
        MotionEvent previousDownEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(motionEvent));
        if (previousDownEvent != null){
            previousDownEvent.recycle();
        }


        onScrollChanged(getScrollX(), getScrollY(),
                getScrollX(), getScrollY());

        _hasSentDownToWebView = false;

        // The target of the new gesture is not known yet.
        setGestureTarget(GestureTarget.UNKNOWN);

        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();
    }

    // Returns whether the WebView still has horizontal room to scroll in the direction of the motion.
    private boolean willWebViewScroll(GestureMotionState state) {
        boolean scrollable = false;
        if (state.direction == Direction.LEFT) {
            int absoluteWidth = computeHorizontalScrollRange();
            int viewWidth = getWidth();
            int currentOffset = this.getScrollX();

            scrollable = (viewWidth + currentOffset == absoluteWidth) ? false : true;
        }
        else if (state.direction == Direction.RIGHT) {
            int currentOffset = this.getScrollX();
            scrollable = (currentOffset == 0) ? false : true;
        }
        return scrollable;
    }

}
