/*
 * Shows an audio overlay as a tappable view whose image follows playback: the AudioPlayable
 * reports progress to a listener, which picks a play or pause asset and queues a background
 * decode, and the decoded bitmap is swapped in and drawn on the next onDraw. Three option slots
 * (current, next and swap), guarded by one lock, pass bitmaps between the decode thread and the UI
 * thread. A pending update keeps progress that arrives while a decode is still outstanding. An
 * OverlayLifecycleDelegate subclass turns progress updates on when the overlay is in view or near,
 * and turns them off and frees the bitmaps when it moves away. Single taps toggle play and pause,
 * and overlay actions are forwarded to the playable on the UI thread.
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

import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.IPlayableContent;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.content.overlays.binding.IOverlayActionTarget;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.AudioOverlay;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.MediaUtils;
import com.solvilia.dpstips.native_.utils.UiUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Overlay view that plays audio and draws a play or pause asset chosen by the current playback
 * progress. Tapping the view toggles between playing and pausing.
 */
public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView,
                                                      IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * The current slot holds the bitmap onDraw shows, the next slot holds a decoded bitmap waiting
     * to be drawn, and the swap slot holds the previous current options, which are handed to the
     * next decode; each options object carries its bitmap in inBitmap.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards the five slot fields and _pendingProgressUpdate, which are touched by the progress
     * listener, the decode runnable, onDraw and enableProgressUpdates.
     */
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();
    /**
     * Non-null only while a decode is outstanding and newer progress has arrived; onDraw replays
     * it right after the swap.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    /**
     * Taken from the playback manager when one matches this article and overlay, otherwise created
     * in the constructor.
     */
    private AudioPlayable _audioPlayable = null;

    /**
     * Changed only by enableProgressUpdates, and read under _swapLock by the decode runnable and
     * onDraw to decide whether to keep and draw bitmaps.
     */
    private boolean _progressUpdatesEnabled = false;
    /**
     * Registered on the playable only while updates are enabled; it also runs from onDraw to
     * replay a pending update.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
            synchronized (_swapLock) {
                if (null == _nextAsset && null == _nextOptions) {
                    _pendingProgressUpdate = null;
                    List<Asset> assets = null;
                    // A playing state with zero progress still shows the play assets, so the pause
                    // images appear only once progress has moved.
                    if (isPlaying && currentProgress != 0) {
                        assets = _pauseAssets;
                    } else {
                        assets = _playAssets;
                    }
                    if (null != assets && !assets.isEmpty()) {
                        float progressPercent = 0;
                        // With maxProgress of zero or less the percentage stays 0, so the first
                        // asset is picked.
                        if (maxProgress > 0) {
                            progressPercent = (float) currentProgress / (float) maxProgress;
                        }
                        // Maps progress onto the list and clamps it to a valid index: with 10
                        // assets and 250/1000 it gives 2.5, so index 2; at 1000/1000 it gives 10,
                        // clamped to 9.
                        int assetIndex = Math.max(0, Math.min((int) (progressPercent * (float) assets.size()), assets.size() - 1));
                        Asset asset = assets.get(assetIndex);
                        // An asset that is already shown starts no decode; _nextAsset is null in
                        // this branch, so only the current asset can block it.
                        if (null != asset && asset != _nextAsset && asset != _currentAsset) {
                            _nextAsset = asset;
                            // Decoding runs off the calling thread; the result only reaches the
                            // screen through _nextOptions and a later onDraw.
                            _executor.execute(_decodeRunnable);
                            DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                        }
                    }
                } else {
                    // A decode is still pending; remember the latest progress and apply it after the swap in onDraw.
                    if (null == _pendingProgressUpdate) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                }
            }
        }
    };

    /**
     * run is synchronized on the runnable, so decodes queued in a row run one at a time and each
     * reads the newest _nextAsset.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            Asset nextAsset = null;
            final BitmapFactory.Options swapOptions;
            synchronized (_swapLock) {
                nextAsset = _nextAsset;
                // A null asset means updates were turned off, or the slot was consumed, before
                // this run started.
                if (null == nextAsset) {
                    return;
                }
                swapOptions = _swapOptions;
                // Clearing the swap slot hands its options to this decode alone, so a second
                // queued run cannot be given the same options.
                _swapOptions = null;
            }

            // Decoding happens outside the lock so that the progress listener and onDraw are not
            // blocked while an image loads.
            final BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(
                _article, _overlay, _lifecycle.getLifecycleState(), nextAsset, swapOptions
            );

            synchronized (_swapLock) {
                // If updates were turned off during the decode, the new bitmap is recycled instead
                // of published, since nothing would ever draw or free it.
                if (_progressUpdatesEnabled) {
                    _nextOptions = nextOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (nextOptions.inBitmap != null) {
                    nextOptions.inBitmap.recycle();
                }
            }
        }
    };

    private final Article _article;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final com.solvilia.dpstips.native_.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Bytes counted for getMemoryEstimate; it stays 0 when there are no pause assets or the first
     * one has no size.
     */
    private final int _memoryEstimate;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    public AudioOverlayView(final Context context, final Article article, final AudioOverlay overlay, final Orientation orientation,
                            OverlayBindingActionService overlayBindingActionService, BackgroundExecutor executor,
                            ActivityLifecycleService activityLifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils,
                            MediaPlaybackManager mediaPlaybackManager, InstantViewingUtils instantViewingUtils,
                            com.solvilia.dpstips.native_.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory) {
        super(context);
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape have asset lists; any other orientation makes the view
        // impossible to build.
        switch (orientation) {
            case PORTRAIT: {
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            }
            case LANDSCAPE: {
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        if (null == _pauseAssets || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            Dimension assetSize = _pauseAssets.get(0).size;
            if (null == assetSize) {
                _memoryEstimate = 0;
            } else {
                // Counts at most two bitmaps of the first pause asset's size: for example, 5
                // assets at 400000 bytes each give 800000, and a single asset gives 400000.
                int numberRepresentedInMemory = Math.min(_pauseAssets.size(), 2);
                _memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(assetSize.width, assetSize.height) * numberRepresentedInMemory;
            }
        }

        // Reuse an existing playable for this overlay so playback continues where it left off.
        if (_overlay.continuePlayingInBackground) {
            // A background playable is reused only if both its article id and its overlay id match
            // this one.
            AudioPlayable existingAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            if (null != existingAudioPlayable &&
                    existingAudioPlayable.getArticle().getId().equals(_article.getId()) &&
                    existingAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = existingAudioPlayable;
            }
        } else {
            // Without background play, only the manager's current focus content is checked, and
            // only if it is an AudioPlayable for this article and overlay.
            IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
            if (focusContent instanceof AudioPlayable &&
                    ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId()) &&
                    ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable) focusContent;
            }
        }

        // No matching playable was found, so a fresh one with its own tracker is created.
        if (null == _audioPlayable) {
            OverlayTracker overlayTracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            _audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), overlayTracker,
                threadUtils, mediaUtils, mediaPlaybackManager, instantViewingUtils);
        }

        // Subclasses the delegate to enable progress updates when the overlay is in view or near
        // and to disable them when it is far, outside or leaving far, on top of the base
        // behaviour.
        _lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
                @Override
                public void onInView() {
                    super.onInView();
                    enableProgressUpdates(true);
                }

                @Override
                public void onNear(int subPriority, WindowLocation location) {
                    super.onNear(subPriority, location);
                    enableProgressUpdates(true);
                }

                @Override
                public void onFar(int subPriority, WindowLocation location) {
                    super.onFar(subPriority, location);
                    enableProgressUpdates(false);
                }

                @Override
                public void onOutside() {
                    super.onOutside();
                    enableProgressUpdates(false);
                }

                @Override
                public void onExitFar() {
                    super.onExitFar();
                    enableProgressUpdates(false);
                }

                // When focus is lost, non-background playback is reset and released; background
                // playback is left running.
                @Override
                public void onUnfocus() {
                    super.onUnfocus();
                    if (!_overlay.continuePlayingInBackground) {
                        _audioPlayable.getPlayDelegate().reset();
                        _audioPlayable.getPlayDelegate().release();
                    }
                }

                // Auto start fires only when progress is zero or less, so a reused playable that
                // has already advanced is not restarted; autoStart itself always runs on the main
                // thread.
                @Override
                public void onAutoStart() {
                    super.onAutoStart();
                    if (_audioPlayable.getProgress() <= 0) {
                        if (!_threadUtils.isMainThread()) {
                            _threadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _audioPlayable.autoStart();
                                }
                            }, 0, false);
                        } else {
                            _audioPlayable.autoStart();
                        }
                    }
                }

                // Reports FULL readiness without waiting for any bitmap to decode.
                @Override
                public IContentLifecycle.ReadyState getReadyState() {
                    return IContentLifecycle.ReadyState.FULL;
                }

                // While audio is playing, blockers are refused and false is returned, so
                // visibility stays unblocked during playback.
                @Override
                public boolean addVisibilityBlocker(final Object blocker) {
                    if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
                        return false;
                    return super.addVisibilityBlocker(blocker);
                }
        };

        // One listener serves both getOnGestureListener and getOnDoubleTapListener.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            // Returns true only while IN_VIEW; in any other state the touch is left unclaimed.
            @Override
            public boolean onDown(final MotionEvent e) {
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            // A confirmed single tap marks a manual start and then toggles playback; outside
            // IN_VIEW it does nothing and returns false.
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();
                    final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    // PAUSED and RESET both start playback and PLAYING pauses it; any other state
                    // throws.
                    switch (playDelegate.getPlayState()) {
                        case PAUSED:
                        case RESET: {
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        }
                        case PLAYING: {
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        }
                        default: {
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Idempotent: the flag makes repeated calls with the same value do nothing.
     */
    private void enableProgressUpdates(boolean enabled) {
        if (enabled) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                // Enabling lifts this view's visibility blocker, and disabling adds it back, which
                // the delegate refuses while audio is playing.
                _lifecycle.removeVisibilityBlocker(this);
                // The listener is registered only when there is at least one play or pause asset
                // to show.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                    (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);
                // Unregistering first stops new decodes from being queued while the slots are
                // cleared below.
                _audioPlayable.setProgressListener(null);
                // Drops every slot and recycles its bitmap; a decode still running sees the flag
                // off and recycles its own result.
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (null != _nextOptions && null != _nextOptions.inBitmap) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;
                    _currentAsset = null;
                    if (null != _currentOptions && null != _currentOptions.inBitmap) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;
                    if (null != _swapOptions && null != _swapOptions.inBitmap) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returns false and leaves the view's layer untouched.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        return false;
    }

    /**
     * Memory is reported only for IN_VIEW and NEAR, the states in which progress updates, and so
     * bitmaps, are kept.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        // The action runs on the UI thread, and delegate.done is called only after the playable
        // has handled it.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap currentBitmap = null;
        synchronized (_swapLock) {
            // A decoded bitmap is waiting: promote it to current and move the old current into the
            // swap slot for the next decode to reuse.
            if (null != _nextOptions) {
                currentBitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;
                // Replaying the pending progress now that the next slot is empty lets the listener
                // pick the asset for the newest progress and queue its decode.
                if (null != _pendingProgressUpdate) {
                    _progressListener.onProgress(
                        _pendingProgressUpdate.isPlaying,
                        _pendingProgressUpdate.currentProgress,
                        _pendingProgressUpdate.maxProgress
                    );
                }
            } else {
                // With nothing new decoded, the current bitmap is redrawn if there is one.
                if (null != _currentOptions && null != _currentOptions.inBitmap) {
                    currentBitmap = _currentOptions.inBitmap;
                }
            }

            // Nothing is drawn while updates are disabled, even if a bitmap is still held.
            if (null != currentBitmap && _progressUpdatesEnabled) {
                // Scale to fit and center the bitmap within the view.
                float scale = Math.min((float) getMeasuredWidth() / (float) currentBitmap.getWidth(), (float) getMeasuredHeight() / (float) currentBitmap.getHeight());
                // Example: a 150x150 bitmap in a 300x200 view gives scale min(2, 1.333) = 1.333,
                // so it is drawn at 200x200 with left 50 and top 0.
                int width = Math.round((float) currentBitmap.getWidth() * scale);
                int height = Math.round((float) currentBitmap.getHeight() * scale);
                int left = Math.round((getMeasuredWidth() - width) / 2);
                int top = Math.round((getMeasuredHeight() - height) / 2);
                _canvasRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(currentBitmap, null, _canvasRect, null);
            }
        }
    }

    /**
     * A single reused holder that keeps only the last progress values, so earlier updates that
     * arrive during a decode are overwritten.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
