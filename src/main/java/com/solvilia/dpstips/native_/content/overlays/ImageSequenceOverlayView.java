/*
 * Shows one frame at a time from an ordered asset list and moves through it on a UI-thread timer,
 * in response to taps and horizontal drags, or from bound overlay actions. Callbacks on an
 * anonymous OverlayLifecycleDelegate switch frame decoding on near or in view and off when far or
 * outside. Playback, scrubbing and actions all end in showFrame, which records the index and
 * passes it to requestFrame. requestFrame and the decode loop share frame state under _frameLock,
 * with at most one decode task queued on the background executor. Each stored frame triggers an
 * invalidate, and onDraw paints it under the same lock, while a start action's ExecutionDelegate
 * is held until playback ends, stops or is replaced.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayStartTracker;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.binding.IOverlayActionTarget;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.ImageSequenceOverlay;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.PauseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.ResetOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StartOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StopOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.UiUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Image sequence ("360") overlay: shows one frame of the orientation's asset list at a time. It
 * plays the frames at framesPerSecond (auto-start, loops, stop at last, reverse order), a tap
 * plays or pauses when tapEnabled, and a horizontal drag turns through the frames when
 * swipeEnabled (one drag across the overlay is one turn), wrapping round when circularViewEnabled.
 *
 * Frames are decoded on demand on the background executor, one at a time, into at most two
 * bitmaps: the one drawn and a spare that the next decode reuses. A frame asked for while another
 * decodes is decoded next; frames in between are skipped.
 *
 * loopCount: negative plays until stopped, 0 or 1 plays the sequence once, n plays it n times.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, IOverlayActionTarget,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * _bitmapFactory is the app's own image factory, not android.graphics.BitmapFactory, whose
     * Options type carries the decoded bitmaps below.
     */
    @Inject com.solvilia.dpstips.native_.image.BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    /**
     * Copy of the chosen orientation's assets, already reversed when reverseImageOrder is set; may
     * be empty but is never null.
     */
    private final List<Asset> _frames;
    /**
     * Bytes reported by getMemoryEstimate for IN_VIEW and NEAR; 0 when there are no frames or the
     * first frame has no size.
     */
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * Delay between timer ticks, at least 1 ms.
     */
    private final long _frameDurationMs;

    /** Guards the decode state below, shared by the UI thread and the decoder. */
    private final Object _frameLock = new Object();
    /**
     * Its inBitmap is the frame onDraw paints; null before the first decode and after frames are
     * disabled.
     */
    private BitmapFactory.Options _currentOptions = null;
    /**
     * Index held in _currentOptions; -1 after enableFrames(false), so the next request always
     * decodes.
     */
    private int _currentFrame = -1;
    /**
     * Bitmap of the previously shown frame, handed to the next decode for reuse; set to null while
     * a decode holds it.
     */
    private BitmapFactory.Options _spareOptions = null;
    /**
     * Latest index asked for; the decode loop rereads it each pass, so only the newest request is
     * honoured.
     */
    private int _requestedFrame = 0;
    /**
     * True while _decodeRunnable is queued or running, so requestFrame never starts a second one.
     */
    private boolean _decoding = false;
    /**
     * True near or in view and false when far, outside or exiting far, as set by the lifecycle
     * callbacks.
     */
    private boolean _framesEnabled = false;
    /**
     * Reused on every draw instead of allocating a new Rect.
     */
    private final Rect _drawRect = new Rect();

    /** Frame shown (or about to be), UI thread only. */
    private int _frameIndex = 0;
    /**
     * Set by startPlayback and cleared by finishPlayback or stopPlayback; each timer tick checks
     * it.
     */
    private boolean _playing = false;
    /**
     * Frame advances left in this playback; -1 means endless, because consumeFrame only decrements
     * positive values, and 0 ends playback at the last frame.
     */
    private int _framesLeft = 0;
    /**
     * Start action waiting for playback to end; cleared whenever it is marked done or cancelled.
     */
    private ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Scroll distance not yet turned into whole frames; reset on each touch down.
     */
    private float _dragRemainder = 0f;

    public ImageSequenceOverlayView(final Article article,
                                    final ImageSequenceOverlay overlay,
                                    final Context context,
                                    final Orientation orientation,
                                    final BitmapUtils bitmapUtils,
                                    final ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Must run first: the services below come from the graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Falls back to the other orientation's assets when this one has none.
        List<Asset> assets = orientation == Orientation.PORTRAIT ? _overlay.portraitAssets : _overlay.landscapeAssets;
        if (assets == null || assets.isEmpty()) {
            assets = orientation == Orientation.PORTRAIT ? _overlay.landscapeAssets : _overlay.portraitAssets;
        }
        // Copied so that reversing never changes the overlay model's own list.
        final List<Asset> frames = assets != null ? new ArrayList<>(assets) : new ArrayList<Asset>();
        if (_overlay.reverseImageOrder) {
            Collections.reverse(frames);
        }
        _frames = frames;

        // At 16 frames per second each frame stays 62 ms; a rate of 0 or less falls back to 16.
        final float fps = _overlay.framesPerSecond > 0 ? _overlay.framesPerSecond : 16f;
        // Rates above 1000 would truncate to 0 ms, so they are lifted to 1 ms.
        _frameDurationMs = Math.max(1L, (long) (1000f / fps));

        // Two bitmaps of the first frame's size: the one drawn and the spare.
        int memory = 0;
        if (!_frames.isEmpty()) {
            final Dimension size = _frames.get(0).size;
            if (size != null) {
                // Example: ten frames count twice the estimate for one frame, while a single frame
                // counts once.
                memory = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * Math.min(_frames.size(), 2);
            }
        }
        _memoryEstimate = memory;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        // Each override runs the base behaviour first, then turns decoding on or off for the new
        // state.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, _overlay.autoStart, _overlay.autoStartDelay,
                _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableFrames(true);
                // Counts a view each time the overlay comes into view.
                _tracker.trackView();
            }

            @Override
            public void onNear(final int subPriority, final WindowLocation location) {
                super.onNear(subPriority, location);
                enableFrames(true);
            }

            @Override
            public void onFar(final int subPriority, final WindowLocation location) {
                super.onFar(subPriority, location);
                enableFrames(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableFrames(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableFrames(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Leaving the page rewinds the sequence, so it starts over next time.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback(false);
                        showFrame(0);
                        _tracker.trackStop();
                    }
                });
            }

            @Override
            public void onAutoStart() {
                // Starts with autoStarted true so the tracker records an automatic start.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlayback(true);
                    }
                });
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent event) {
                // Each touch begins a fresh drag, so a leftover from an earlier drag cannot shift
                // frames.
                _dragRemainder = 0f;
                // Returning false declines the gesture when out of view or when neither taps nor
                // swipes are enabled.
                return isInView() && (_overlay.tapEnabled || _overlay.swipeEnabled);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                if (!isInView() || !_overlay.tapEnabled) {
                    return false;
                }
                _lifecycleDelegate.manuallyStart();
                // A tap toggles play and pause; pausing cancels any pending start action.
                if (_playing) {
                    stopPlayback(false);
                } else {
                    startPlayback(false);
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D distance) {
                // Horizontal drags turn the sequence; vertical ones are left to the page, and so is
                // a drag past the end of a sequence that does not wrap. The distance is the scroll
                // distance: positive x when the finger moves left.
                if (!isInView() || !_overlay.swipeEnabled || _frames.size() < 2 || distance.x == 0
                        || Math.abs(distance.x) < Math.abs(distance.y)) {
                    return null;
                }
                // Example: in a non-wrapping 5-frame sequence at frame 4, a leftward finger (x >
                // 0) returns null, and at frame 0 a rightward one does too.
                if (!_overlay.circularViewEnabled
                        && ((distance.x > 0 && _frameIndex >= _frames.size() - 1) || (distance.x < 0 && _frameIndex <= 0))) {
                    return null;
                }
                final OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                // Only the horizontal part is claimed.
                descriptor.delta.set(distance.x, 0);
                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D distance, final OnGestureListener.Vector2D max,
                                                       final OnGestureListener.ScrollDescriptor descriptor) {
                // The whole horizontal distance is reported as used, even when no frame changes;
                // the part smaller than a frame waits in _dragRemainder.
                scrub(distance.x);
                final OnGestureListener.Vector2D used = new OnGestureListener.Vector2D(distance.x, 0);
                if (descriptor != null) {
                    descriptor.consumed.set(used.x, used.y);
                }
                return used;
            }
        };
    }

    private boolean isInView() {
        // Taps and drags act only in this state, not while near or far.
        return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    //***********************************************************************************************
    // Playback (UI thread)
    //***********************************************************************************************

    private final Runnable _frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Ignores ticks once playback has stopped.
            if (!_playing) {
                return;
            }
            final int count = _frames.size();
            // Steps forward while frames remain in this pass.
            if (_frameIndex + 1 < count) {
                showFrame(_frameIndex + 1);
                consumeFrame();
            } else if (_framesLeft != 0) {
                // End of a pass with passes left: go round to the first frame.
                showFrame(0);
                consumeFrame();
            } else {
                finishPlayback();
                return;
            }
            if (_playing) {
                // Re-arms the timer for the next tick.
                postDelayed(this, _frameDurationMs);
            }
        }
    };

    private void consumeFrame() {
        // A negative count (endless play) stays unchanged.
        if (_framesLeft > 0) {
            _framesLeft--;
        }
    }

    private void startPlayback(final boolean autoStarted) {
        // With fewer than two frames nothing plays and _playing stays false; executeAction relies
        // on this to complete a start at once.
        if (_playing || _frames.size() < 2) {
            return;
        }
        _tracker.trackStart(autoStarted);
        // Frames to advance: (count - 1) per pass to the last frame, plus one per extra pass to
        // come back to the first.
        final int count = _frames.size();
        if (_overlay.loopCount < 0) {
            _framesLeft = -1;
        } else {
            final int passes = Math.max(_overlay.loopCount, 1);
            // Example: 3 frames, loopCount 2, starting at frame 0 gives 5 advances: frames 1 and
            // 2, then a wrap to 0, then 1 and 2, and the next tick finishes.
            _framesLeft = passes * count - 1 - _frameIndex;
            // Example: 3 frames, one pass, starting on frame 2 gives 3 - 1 - 2 = 0.
            if (_framesLeft <= 0) {
                // Started on the last frame: one more full pass.
                _framesLeft = count - 1;
                showFrame(0);
            }
        }
        _playing = true;
        // Clears any pending tick so only one timer chain runs.
        removeCallbacks(_frameRunnable);
        // The first advance waits one frame duration, so the current frame gets its full time on
        // screen.
        postDelayed(_frameRunnable, _frameDurationMs);
    }

    /**
     * End of the last pass: stays on the last frame when autoPlayStopAtLast, otherwise goes back
     * to the first one.
     */
    private void finishPlayback() {
        _playing = false;
        removeCallbacks(_frameRunnable);
        if (!_overlay.autoPlayStopAtLast) {
            showFrame(0);
        }
        _tracker.trackStop();
        // Playback ran to its end, so the pending start action counts as done.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    /**
     * @param completed true when the pending start action should count as done, false when it is
     *     interrupted
     */
    private void stopPlayback(final boolean completed) {
        _playing = false;
        removeCallbacks(_frameRunnable);
        if (_currentExecutionDelegate != null) {
            if (completed) {
                _currentExecutionDelegate.done();
            } else {
                _currentExecutionDelegate.cancel();
            }
            _currentExecutionDelegate = null;
        }
    }

    /**
     * Turns the sequence by a scroll distance of dx pixels (positive when the finger moves left):
     * a finger moving left shows the following frames.
     */
    private void scrub(final float dx) {
        final int count = _frames.size();
        // Width is at least 1, so a view that is not laid out yet still gives a usable step.
        final int width = Math.max(getWidth(), 1);
        // Example: 600 px wide with 12 frames gives 50 px per frame, so one drag across the
        // overlay turns through all frames; the step is never below 1 px.
        final float pixelsPerFrame = Math.max((float) width / count, 1f);
        // Dragging interrupts playback and cancels any pending start action.
        if (_playing) {
            stopPlayback(false);
        }
        _tracker.trackStart(false);
        _dragRemainder += dx;
        // Truncates toward zero: -120 px at 50 px per frame gives -2 steps and keeps -20 px.
        final int steps = (int) (_dragRemainder / pixelsPerFrame);
        if (steps != 0) {
            _dragRemainder -= steps * pixelsPerFrame;
            int target = _frameIndex + steps;
            if (_overlay.circularViewEnabled) {
                // Wraps both ways: target -1 with 12 frames gives ((-1 % 12) + 12) % 12 = 11.
                target = ((target % count) + count) % count;
            } else {
                // Without wrapping, the index stops at the first or last frame.
                target = Math.max(0, Math.min(target, count - 1));
            }
            showFrame(target);
        }
    }

    private void showFrame(final int index) {
        if (_frames.isEmpty()) {
            return;
        }
        // Out-of-range indexes land on the first or last frame.
        _frameIndex = Math.max(0, Math.min(index, _frames.size() - 1));
        requestFrame(_frameIndex);
    }

    //***********************************************************************************************
    // Decoding
    //***********************************************************************************************

    private void enableFrames(final boolean enabled) {
        synchronized (_frameLock) {
            // Repeated calls with the same value do nothing, e.g. onNear followed by onInView.
            if (enabled == _framesEnabled) {
                return;
            }
            _framesEnabled = enabled;
            if (!enabled) {
                // An in-flight decode sees the flag and recycles its own result.
                recycle(_currentOptions);
                recycle(_spareOptions);
                _currentOptions = null;
                _spareOptions = null;
                _currentFrame = -1;
            }
        }
        // With no frames there is nothing to decode, so the overlay reports itself fully ready at
        // once; otherwise readiness comes from the decoder.
        if (enabled) {
            if (_frames.isEmpty()) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                requestFrame(_frameIndex);
            }
        } else {
            // Playback is stopped on the UI thread, where its state lives.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopPlayback(false);
                }
            });
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            // Redraws so onDraw, now seeing frames disabled, paints nothing.
            UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    /**
     * May be called from any thread; the request is stored even when no decode starts, and a
     * running decode loop picks it up.
     */
    private void requestFrame(final int frame) {
        synchronized (_frameLock) {
            _requestedFrame = frame;
            // Starts no decode when frames are disabled, a decode is already running, or the frame
            // is already current.
            if (_framesEnabled && !_decoding && frame != _currentFrame) {
                _decoding = true;
                _executor.execute(_decodeRunnable);
            }
        }
    }

    private static void recycle(final BitmapFactory.Options options) {
        // Clears the reference after recycling so the bitmap is neither drawn nor reused.
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
            options.inBitmap = null;
        }
    }

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                final int frame;
                final BitmapFactory.Options spare;
                synchronized (_frameLock) {
                    // _decoding is cleared under the same lock requestFrame checks, so a newer
                    // request either starts a fresh task or is seen by this loop.
                    if (!_framesEnabled || _requestedFrame == _currentFrame) {
                        _decoding = false;
                        return;
                    }
                    frame = _requestedFrame;
                    // Taking the spare out of the shared field stops enableFrames(false) from
                    // recycling it mid-decode; the loop then owns it.
                    spare = _spareOptions;
                    _spareOptions = null;
                }

                // Decoding runs outside the lock so drawing is not held up by it.
                final BitmapFactory.Options decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(
                        _article, _overlay, _lifecycleDelegate.getLifecycleState(), _frames.get(frame), spare);

                synchronized (_frameLock) {
                    // Frames were disabled during the decode and the other bitmaps are already
                    // freed, so this result is recycled here.
                    if (!_framesEnabled) {
                        recycle(decoded);
                        _decoding = false;
                        return;
                    }
                    // On failure the previously drawn frame stays on screen.
                    if (decoded == null || decoded.inBitmap == null) {
                        DpsLog.w(DpsLogCategory.OVERLAYS, "Image sequence %s: frame %d could not be decoded", _overlay.id, frame);
                        // Counted as shown, so the same frame is not retried in a loop.
                        _spareOptions = decoded;
                        _currentFrame = frame;
                    } else {
                        // The old frame becomes the spare for the next decode, keeping at most two
                        // bitmaps.
                        _spareOptions = _currentOptions;
                        _currentOptions = decoded;
                        _currentFrame = frame;
                    }
                }
                // Runs after every stored result, failed or not, and invalidates through a post
                // because this is a background thread.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
            }
        }
    };

    @Override
    protected void onDraw(final Canvas canvas) {
        // Drawing under the lock stops the decoder from swapping or recycling the bitmap mid-draw.
        synchronized (_frameLock) {
            if (_framesEnabled && _currentOptions != null && _currentOptions.inBitmap != null
                    && !_currentOptions.inBitmap.isRecycled()) {
                final Bitmap bitmap = _currentOptions.inBitmap;
                // Fit and centre, keeping the frame's aspect ratio.
                final float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                final int width = Math.round(bitmap.getWidth() * scale);
                final int height = Math.round(bitmap.getHeight() * scale);
                final int left = (getWidth() - width) / 2;
                final int top = (getHeight() - height) / 2;
                _drawRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(bitmap, null, _drawRect, null);
            }
        }
    }

    //***********************************************************************************************
    // IOverlayActionTarget
    //***********************************************************************************************

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType) {
        // Actions may arrive on any thread; all playback changes happen on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    // Already playing: done at once, and the delegate already pending stays in
                    // place.
                    if (_playing) {
                        delegate.done();
                        return;
                    }
                    // Only one start is pending at a time; it is done when playback ends.
                    if (_currentExecutionDelegate != null) {
                        // A newer start replaces the pending one, which is cancelled.
                        _currentExecutionDelegate.cancel();
                    }
                    _currentExecutionDelegate = delegate;
                    // A start from entering view is tracked as automatic.
                    startPlayback(eventType == OnEventOverlayBinding.Type.ENTERVIEW);
                    // startPlayback refused to play, so the action completes now.
                    if (!_playing) {
                        _currentExecutionDelegate = null;
                        delegate.done();
                    }
                } else if (action instanceof PauseOverlayAction) {
                    // Pause keeps the current frame shown.
                    stopPlayback(false);
                    delegate.done();
                } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
                    // Stop and reset both rewind to the first frame.
                    stopPlayback(false);
                    showFrame(0);
                    _tracker.trackStop();
                    delegate.done();
                } else {
                    // Other actions are acknowledged without effect.
                    delegate.done();
                }
            }
        });
    }

    //***********************************************************************************************
    // IOverlayView
    //***********************************************************************************************

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Declines layer changes, returning false without touching the view.
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Memory is counted only in the states where frames are decoded.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // onSingleTapConfirmed is a double-tap listener callback, so the same object is returned
        // here for taps to reach it.
        return _gestureListener;
    }
}
