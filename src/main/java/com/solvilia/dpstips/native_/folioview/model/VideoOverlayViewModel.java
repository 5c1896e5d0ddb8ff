/*
 * Tracks playback state for one video overlay: the seek time, whether it is playing, and a
 * separately stored finished seek time. Setters write under the inherited write lock and, when
 * asked with DispatchChange.YES, dispatch a signal after the lock is released, so listeners run
 * without holding it. It also owns a VideoOverlayTracker built from the same overlay and article.
 */
package com.solvilia.dpstips.native_.folioview.model;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.overlays.VideoOverlayTracker;
import com.solvilia.dpstips.native_.content.overlays.CustomVideoView;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay>
{
    private int _seekTime;

    private boolean _isPlaying;

    private int _finishedPlayingSeekTime;

    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;

    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article)
    {
        super( overlay, article );

        this._seekTime = 0;
        this._isPlaying = false;
        // Starts at -1 and is kept outside the locked state; reset leaves it unchanged.
        this._finishedPlayingSeekTime = -1;
        // _signalFactory is already set here because the ContentViewModel constructor injected it
        // before this body runs.
        this._seekTimeChangedSignal = _signalFactory.createSignal();
        this._isPlayingChangedSignal = _signalFactory.createSignal();

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = new VideoOverlayTracker(overlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal()
    {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime( int time, CustomVideoView cvv, DispatchChange dispatch )
    {
        _writeLock.lock();
        try
        {
            _seekTime = time;
        }
        finally
        {
            _writeLock.unlock();
        }

        // The seek signal's payload is the CustomVideoView passed in, so listeners can tell which
        // view made the change; with DispatchChange.NO the value changes without notice.
        if ( dispatch == DispatchChange.YES )
            _seekTimeChangedSignal.dispatch(cvv);
    }

    public int getSeekTime()
    {
        _readLock.lock();
        try
        {
            return _seekTime;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal()
    {
        return _isPlayingChangedSignal;
    }

    public void setPlaying( boolean isPlaying, Object sender, DispatchChange dispatch )
    {
        _writeLock.lock();
        try
        {
            _isPlaying = isPlaying;
        }
        finally
        {
            _writeLock.unlock();
        }

        if ( dispatch == DispatchChange.YES )
            _isPlayingChangedSignal.dispatch(sender);
    }

    public boolean isPlaying()
    {
        _readLock.lock();
        try
        {
            return _isPlaying;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime( int seekTime )
    {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime()
    {
        return _finishedPlayingSeekTime;
    }

    /**
     * Sends neither signal, so views listening for seek or play changes are not told of this
     * reset.
     */
    public void reset()
    {
        _writeLock.lock();
        try
        {
            _isPlaying = false;
            _seekTime = 0;

        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker()
    {
        return _tracker;
    }
}
