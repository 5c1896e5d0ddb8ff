/*
 * Plays the fullscreen video overlay held by FolioViewModel in a CustomVideoView with
 * CustomVideoControls, and writes seek time and playing state back to that shared view model.
 * onResume prepares the view, onReady seeks to the stored time and may start playback, onPause
 * saves state and unprepares, and onDestroy dispatches the saved state to listeners when the
 * activity finishes. Play, pause, resume, start and stop events go to the overlay's tracker along
 * the way.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.overlays.VideoOverlayTracker;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.folioview.model.ContentViewModel;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.model.VideoOverlayViewModel;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {

    /**
     * Filled by the inject call in the constructor, so it is set before onCreate reads it.
     */
    @Inject FolioViewModel _folioViewModel;
    @Inject InstantViewingUtils _instantViewingUtils;

    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;

    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    /**
     * True until the first onReady, which lets an overlay not played in context start on its own
     * only once.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set in onResume; the first play from the toggle button after that also sends the start
     * events, and onReady clears it when it starts playback itself.
     */
    private boolean _needsAnalyticsStartEvent = false;

    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void dummy) {
            // In fullscreen state the controls' fullscreen button exits this activity.
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // Changes whose sender is this activity's own video view are ignored; if another
            // sender stops playback, the player is closed and the activity finishes.
            if (sender != _videoView && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }
    };
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState state) {
            if (state == IPlayable.PlayState.PLAYING) {
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if(state == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                // Only PLAYING and PAUSED are handled; any other state throws.
                throw new IllegalArgumentException("Unexpected play state: " + state);
            }
        }
    };

    public FullscreenVideoActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate requires the folio view model to hold a fullscreen overlay; a null result
        // throws instead of showing an empty player.
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }
        _tracker = _videoViewModel.getTracker();

        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay videoOverlay = _videoViewModel.model;
        setContentView(R.layout.fullscreen_video_activity);

        _videoView = (CustomVideoView) findViewById(R.id.fullscreenVideoView);
        // The overlay URI may be replaced by a remote URI through InstantViewingUtils before it
        // reaches the view.
        _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(videoOverlay.uri));

        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);

        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps show or hide the controls only when the overlay allows pausing; otherwise
                // taps do nothing.
                if(_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
            }
        });

        _videoControls = (CustomVideoControls) findViewById(R.id.fullscreenVideoControls);
        _videoControls.setCustomVideoView(_videoView);
        // Controls start hidden and appear on the first tap.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);

        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // Equal seek and finished times mean the video was last played to its end, for example
        // both at 30000, so the state is reset to start over.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
    }

    @Override
    public void onReady() {
        // onReady follows each prepare from onResume, so every return to the foreground seeks back
        // to the stored position.
        int time = _videoViewModel.getSeekTime();
        _videoView.seekTo(time, true);
        _videoControls.setSeekBarProgress(time);
        // Example: with playInContext false, the first onReady sends trackVideoStart and plays;
        // after a pause and resume with isPlaying false, the second onReady only seeks.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            _needsAnalyticsStartEvent = false;
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onFinishedPlaying() {
        // Overlays not played in context have their stop tracked in onDestroy.
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }

        // Stores the end position so a later onCreate can detect a finished video by comparing
        // seek times, then resets and leaves.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // State is saved only while the view is prepared; DispatchChange.NO stores values without
        // notifying listeners.
        if(_videoView.isPrepared()){
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

            // On rotation or finish the real playing state is kept so playback can continue; a
            // plain move to the background stores "not playing".
            if(isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying((_videoView.getState() == CustomVideoView.State.PLAYING), _videoView, ContentViewModel.DispatchChange.NO);
            } else {
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }

        if(_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // The player is released on every pause, and onResume prepares it again.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {
            // Sets the same stored values again with DispatchChange.YES, so listeners are notified
            // once, when the activity actually finishes.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
            // Stop events for overlays not played in context are sent here rather than in
            // onFinishedPlaying.
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }

        // Removed before closing so this destroyed activity no longer reacts to playing-state
        // changes.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _videoView.close();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources turn off the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent rebuilds the activity, which reads the overlay from the view model again.
        recreate();
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // A playback error ends the session as if the video had finished, which resets the state
        // and closes the activity.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean rslt = super.dispatchTouchEvent(ev);
        // Makes sure the hide timer is reset while the controls are being interacted with
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }
        return rslt;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a move to the background sends a stop event; rotation and finishing are left out.
        if (!isChangingConfigurations() && !isFinishing()) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    private void toggleControlVisibility() {
        // Every toggle sends trackStart(false), whether the controls are being shown or hidden.
        _tracker.trackStart(false);
        if (_videoControls.getVisibility() == View.VISIBLE) {
            // The hide timer is turned off while the controls are hidden and on again when they
            // are shown.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }
}
