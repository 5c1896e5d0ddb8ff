package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.MediaUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Surface that plays one video through a MediaPlayer obtained from MediaUtils. The player is
 * created lazily by prepare() (or by play() on an unprepared view, which starts playback once the
 * player is ready) and released by unprepare() and close(). The position survives unprepare(), so
 * a later prepare() resumes where playback left off.
 *
 * All methods must be called on the UI thread; the MediaPlayer callbacks arrive there as well.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnProgressListener {
        void onProgress(int newProgressMs);
    }

    public interface OnPlayStateChangeListener {
        void onPlayStateChange(Playing playing);

        enum Playing {
            YES,
            NO
        }
    }

    /**
     * UNPREPARED: no player. PREPARING: player created, waiting for onPrepared. READY: prepared and
     * not started since. PLAYING: started. PAUSED: prepared and paused (or finished).
     */
    public enum State {
        UNPREPARED,
        PREPARING,
        READY,
        PLAYING,
        PAUSED
    }

    /** Interval of the onProgress callbacks while playing. */
    private static final int PROGRESS_INTERVAL_MS = 250;

    @Inject MediaUtils _mediaUtils;
    @Inject SignalFactory _signalFactory;

    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<>();
    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<>();
    private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<>();
    private SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private MediaPlayer _mediaPlayer = null;
    private SurfaceHolder _surfaceHolder = null;
    private State _state = State.UNPREPARED;
    private Uri _dataUri = null;
    private Dimension _size = null;
    private int _videoWidth = 0;
    private int _videoHeight = 0;
    /** Position to apply once prepared, and the position reported while unprepared. */
    private int _seekPosition = 0;
    /** Duration of the last prepared video; 0 until one was prepared. */
    private int _duration = 0;
    /** Set by play() before the player is ready; playback starts in onPrepared. */
    private boolean _playWhenReady = false;

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_state == State.PLAYING && _mediaPlayer != null) {
                dispatchProgress(getProgress());
                _handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * This constructor is called when programmatically instantiating this View.
     */
    public CustomVideoView(Context context) {
        super(context);
        init(context);
    }

    /**
     * This constructor is called by the LayoutInflater.
     */
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Injection must run before the signal is created, because _signalFactory is null until
        // then.
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        getHolder().addCallback(this);
        setFocusable(true);
    }

    //***********************************************************************************************
    // Configuration
    //***********************************************************************************************

    /**
     * Sets the video to play. Changing the uri of a prepared view closes the current player.
     */
    public void setDataUri(Uri uri) {
        if (_dataUri != null && !_dataUri.equals(uri) && _state != State.UNPREPARED) {
            close();
        }
        _dataUri = uri;
    }

    /**
     * The size the video is laid out in when the parent does not impose one. The video keeps its
     * aspect ratio inside this size.
     */
    public void setSize(Dimension size) {
        _size = size;
        requestLayout();
    }

    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    public void addOnErrorListener(OnErrorListener listener) {
        if (!_errorListeners.contains(listener)) {
            _errorListeners.add(listener);
        }
    }

    public void removeOnErrorListener(OnErrorListener listener) {
        _errorListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        if (!_finishedListeners.contains(listener)) {
            _finishedListeners.add(listener);
        }
    }

    public void removeOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.remove(listener);
    }

    public void addOnReadyListener(OnReadyListener listener) {
        if (!_readyListeners.contains(listener)) {
            _readyListeners.add(listener);
        }
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        if (!_progressListeners.contains(listener)) {
            _progressListeners.add(listener);
        }
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        if (!_playStateListeners.contains(listener)) {
            _playStateListeners.add(listener);
        }
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    //***********************************************************************************************
    // Player lifecycle
    //***********************************************************************************************

    /**
     * Creates the player and starts preparing it asynchronously. Does nothing when a player exists
     * or no uri was set.
     */
    public void prepare() {
        if (_mediaPlayer != null) {
            return;
        }
        if (_dataUri == null) {
            DpsLog.w(DpsLogCategory.VIDEO, "CustomVideoView.prepare() without a data uri");
            return;
        }

        _mediaPlayer = _mediaUtils.getMediaPlayer();
        _state = State.PREPARING;
        _creatingMediaPlayerSignal.dispatch(this);

        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(getContext(), _dataUri);
            if (_surfaceHolder != null) {
                _mediaPlayer.setDisplay(_surfaceHolder);
            }
            _mediaPlayer.setScreenOnWhilePlaying(true);
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // IOException, IllegalArgumentException, IllegalStateException or SecurityException
            // from a source that cannot be opened. Reported like a player error.
            DpsLog.e(DpsLogCategory.VIDEO, e, "Unable to prepare video %s", _dataUri);
            MediaPlayer failed = _mediaPlayer;
            _playWhenReady = false;
            releasePlayer();
            dispatchError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Releases the player but keeps the position, so a later prepare() resumes from it.
     */
    public void unprepare() {
        if (_mediaPlayer == null) {
            return;
        }
        if (isPrepared()) {
            _seekPosition = safeCurrentPosition();
        }
        boolean wasPlaying = _state == State.PLAYING;
        releasePlayer();
        if (wasPlaying) {
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Releases the player and forgets the position.
     */
    public void close() {
        unprepare();
        _seekPosition = 0;
        _playWhenReady = false;
    }

    public boolean isPrepared() {
        return _state == State.READY || _state == State.PLAYING || _state == State.PAUSED;
    }

    public State getState() {
        return _state;
    }

    //***********************************************************************************************
    // Playback
    //***********************************************************************************************

    /**
     * Starts playback. An unprepared view prepares first and starts as soon as it is ready.
     */
    public void play() {
        switch (_state) {
            case UNPREPARED:
                _playWhenReady = true;
                prepare();
                break;
            case PREPARING:
                _playWhenReady = true;
                break;
            case READY:
            case PAUSED:
                startPlayer();
                break;
            case PLAYING:
                break;
        }
    }

    public void pause() {
        _playWhenReady = false;
        if (_state == State.PLAYING) {
            try {
                _mediaPlayer.pause();
            } catch (IllegalStateException e) {
                DpsLog.w(DpsLogCategory.VIDEO, "Pausing video in an invalid player state");
            }
            _state = State.PAUSED;
            _handler.removeCallbacks(_progressRunnable);
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * True while playing, and while a play request waits for the player to become ready.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || _playWhenReady;
    }

    /**
     * Moves to a position. On an unprepared view the position is applied once the player is
     * ready.
     *
     * @param ms position in milliseconds
     * @param notifyProgress true to report the new position to the progress listeners (user and
     *     model seeks), false for silent rewinds
     */
    public void seekTo(int ms, boolean notifyProgress) {
        int position = Math.max(0, ms);
        _seekPosition = position;
        if (isPrepared()) {
            try {
                _mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                DpsLog.w(DpsLogCategory.VIDEO, "Seeking video in an invalid player state");
            }
        }
        if (notifyProgress) {
            dispatchProgress(position);
        }
    }

    /**
     * @return the duration in milliseconds, or the last known duration when unprepared
     */
    public int getDuration() {
        if (isPrepared()) {
            try {
                int duration = _mediaPlayer.getDuration();
                if (duration > 0) {
                    _duration = duration;
                }
            } catch (IllegalStateException e) {
                DpsLog.w(DpsLogCategory.VIDEO, "Reading duration in an invalid player state");
            }
        }
        return _duration;
    }

    /**
     * @return the current position in milliseconds
     */
    public int getProgress() {
        return isPrepared() ? safeCurrentPosition() : _seekPosition;
    }

    private int safeCurrentPosition() {
        try {
            return _mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return _seekPosition;
        }
    }

    private void startPlayer() {
        _playWhenReady = false;
        try {
            _mediaPlayer.start();
        } catch (IllegalStateException e) {
            DpsLog.w(DpsLogCategory.VIDEO, "Starting video in an invalid player state");
            return;
        }
        _state = State.PLAYING;
        _handler.removeCallbacks(_progressRunnable);
        _handler.post(_progressRunnable);
        dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
    }

    private void releasePlayer() {
        _handler.removeCallbacks(_progressRunnable);
        if (_mediaPlayer != null) {
            MediaPlayer player = _mediaPlayer;
            _mediaPlayer = null;
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnVideoSizeChangedListener(null);
            try {
                player.reset();
            } catch (IllegalStateException e) {
                // A player in the error state may refuse reset; release below still frees it.
            }
            player.release();
        }
        _state = State.UNPREPARED;
    }

    //***********************************************************************************************
    // MediaPlayer callbacks
    //***********************************************************************************************

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != _mediaPlayer) {
            return;
        }
        _state = State.READY;
        _duration = Math.max(0, mp.getDuration());
        if (_seekPosition > 0) {
            mp.seekTo(_seekPosition);
        }
        // A pending play starts before the ready listeners run, so they see the player running
        // while the state still says READY; the state moves to PLAYING right after, unless a
        // listener paused.
        boolean startNow = _playWhenReady;
        if (startNow) {
            try {
                mp.start();
            } catch (IllegalStateException e) {
                startNow = false;
                _playWhenReady = false;
            }
        }
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        if (startNow && mp == _mediaPlayer && _state == State.READY && !_playWhenReady) {
            try {
                mp.pause();
            } catch (IllegalStateException e) {
                DpsLog.w(DpsLogCategory.VIDEO, "Pausing video in an invalid player state");
            }
            _state = State.PAUSED;
        } else if (startNow && mp == _mediaPlayer && _state == State.READY) {
            _playWhenReady = false;
            _state = State.PLAYING;
            _handler.removeCallbacks(_progressRunnable);
            _handler.post(_progressRunnable);
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != _mediaPlayer) {
            return;
        }
        boolean wasPlaying = _state == State.PLAYING;
        _state = State.PAUSED;
        _playWhenReady = false;
        _handler.removeCallbacks(_progressRunnable);
        dispatchProgress(getProgress());
        // Finished first, so the listeners see the end as such and not as a pause.
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
        if (wasPlaying) {
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "Video player error (what=%d, extra=%d) for %s", what, extra, _dataUri);
        boolean wasPlaying = false;
        if (mp == _mediaPlayer) {
            wasPlaying = _state == State.PLAYING;
            if (isPrepared()) {
                _seekPosition = safeCurrentPosition();
            }
            _playWhenReady = false;
            releasePlayer();
        }
        // The error first, so its listeners still see the playback they have to stop.
        dispatchError(mp, what, extra);
        if (wasPlaying) {
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
        // Handled here, so the player does not also report completion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width != _videoWidth || height != _videoHeight) {
            _videoWidth = width;
            _videoHeight = height;
            if (width > 0 && height > 0) {
                getHolder().setFixedSize(width, height);
            }
            requestLayout();
        }
    }

    //***********************************************************************************************
    // Surface
    //***********************************************************************************************

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        _handler.removeCallbacks(_progressRunnable);
        super.onDetachedFromWindow();
    }

    //***********************************************************************************************
    // Layout
    //***********************************************************************************************

    /**
     * Fills what the parent allows (or the size given by setSize) and shrinks one side so the video
     * keeps its aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = _size != null ? _size.width : _videoWidth;
        int defaultHeight = _size != null ? _size.height : _videoHeight;
        int width = getDefaultSize(defaultWidth, widthMeasureSpec);
        int height = getDefaultSize(defaultHeight, heightMeasureSpec);

        if (_videoWidth > 0 && _videoHeight > 0 && width > 0 && height > 0) {
            // Compare the ratios by cross-multiplying: e.g. a 1280x720 video in a 400x400 area
            // gives 400x225.
            if ((long)_videoWidth * height > (long)width * _videoHeight) {
                height = (int)((long)width * _videoHeight / _videoWidth);
            } else if ((long)_videoWidth * height < (long)width * _videoHeight) {
                width = (int)((long)height * _videoWidth / _videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    //***********************************************************************************************
    // Dispatch
    //***********************************************************************************************

    private void dispatchProgress(int progress) {
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(progress);
        }
    }

    private void dispatchPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    private void dispatchError(MediaPlayer mp, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }
    }
}
