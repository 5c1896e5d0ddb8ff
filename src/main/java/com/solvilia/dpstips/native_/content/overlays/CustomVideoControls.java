package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Overlay with play/pause, fullscreen and seek controls bound to one CustomVideoView. Button
 * clicks only dispatch signals, so whoever listens decides what to do with the video.
 */
public class CustomVideoControls extends FrameLayout
        implements SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnProgressListener,
        CustomVideoView.OnReadyListener {
    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;
    private CustomVideoView _videoView;
    private SeekBar _seekBar;
    private boolean _wasPlaying;
    /**
     * Progress to apply once the video is ready. Before then the seek bar's max is not the video's
     * duration, so an earlier setProgress may have been clamped.
     */
    private int _seekToWhenReady = 0;

    public enum FullscreenState {
        YES,
        NO
    }

    private Runnable _hideControlsRunnable = new Runnable() {
        @Override public void run() {
            setVisibility(INVISIBLE);
        }
    };

    @Inject
    SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;

    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    /**
     * This constructor is called when programmatically instantiating this View.
     */
    public CustomVideoControls(Context context) {
        super(context);
        // Injection must run before the signals are created, because _signalFactory is null until
        // then.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();
        initView();
    }

    /**
     * This constructor is called by the LayoutInflater.
     */
    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();
        initView();
    }

    private void initView() {
        // Inflate
        inflate(getContext(), R.layout.video_controls, this);

        // Toggle Play
        _togglePlayButton = (ImageButton)findViewById(R.id.toggle_play_button);
        _togglePlayButton.setOnClickListener(
            new OnClickListener() {
                @Override public void onClick(View v) {
                    if (_videoView != null) {
                        if (_videoView.isPlaying()) {
                            // Dispatches the requested next state: PAUSED while playing, PLAYING
                            // otherwise.
                            _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                        } else {
                            _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                        }

                        // Postpone hiding controls in case we're still
                        // fiddling with them.
                        setHideTimerEnabled(true);
                    }
                }
            }
        );

        // Toggle Fullscreen
        _fullscreenButton = (ImageButton)findViewById(R.id.toggle_fullscreen_button);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The signal carries Void, so null is the only payload.
                _fullscreenClickedSignal.dispatch(null);

                // Postpone hiding controls in case we're still
                // fiddling with them.
                setHideTimerEnabled(true);
            }
        });

        // SeekBar
        _seekBar = (SeekBar)findViewById(R.id.seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * videoView must be non-null; null throws at addOnReadyListener after the old view was already
     * detached.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        // Stop listening to the previous CustomVideoView
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        _videoView = videoView;
        // Listen to the new CustomVideoView
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        // Kept for onReady, which reapplies it once the max matches the video duration.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    /**
     * Enables/disables the hide timer when visible. True, enables
     * the timer and resets it regardless of whether it was already
     * running. False, cancels any hide timer.
     */
    public void setHideTimerEnabled(boolean enabled) {
        // Does nothing while hidden, so a pending hide is neither restarted nor cancelled then.
        if (getVisibility() == View.VISIBLE) {
            if (enabled) {
                // Removing first makes repeated calls restart the 4000 ms countdown rather than
                // queue several hides.
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {
        if (state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        } else if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.shrink_video));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.expand_video));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    /* CustomVideoView.OnReadyListener */

    @Override
    public void onReady() {
        if (_videoView != null) {
            // Max and progress use the same units as getDuration and seekTo.
            _seekBar.setMax(_videoView.getDuration());
            // Reapplied because a value set before max was known may have been clamped to the old
            // max.
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    /* CustomVideoView.OnProgressListener */

    @Override
    public void onProgress(int newProgress) {
        // This fires onProgressChanged with fromUser false, so it never seeks back into the video.
        _seekBar.setProgress(newProgress);
    }

    /* CustomVideoView.OnPlayStateChangeListener */

    @Override
    public void onPlayStateChange(
            CustomVideoView.OnPlayStateChangeListener.Playing playing) {
        Resources res = getResources();
        if (playing==CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.pause_video));
        } else {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.play_video));
        }
    }

    /* SeekBar.OnSeekBarChangeListener */

    /**
     * When the user moves the SeekBar, this seeks to that
     * position in the video view.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; programmatic updates from onProgress and onReady are ignored here.
        if (_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            // Postpone controls hiding if the user is fiddling with them.
            setHideTimerEnabled(true);
        }
    }

    /**
     * When the SeekBar is clicked, this pauses the video for as
     * long as it is held down. If we're playing when the user clicks
     * the SeekBar, then the video will resume playing when the click
     * event finishes. If we weren't playing when they click, then
     * when finished clicking, we'll stay paused.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            // Only set true here and cleared on release, so a pause during the drag does not lose
            // the earlier playing state.
            if (_videoView.getState()==CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            if (_wasPlaying) {
                _videoView.play();
            }
            // Reset so the next drag starts from a clean state.
            _wasPlaying = false;
        }
    }
}
