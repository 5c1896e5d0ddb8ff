/*
 * Keeps the play state and volume of a playable piece of content and reports each state change to
 * one optional listener. Calls change state only in allowed directions and return whether anything
 * changed, so a repeated call returns false and notifies no one.
 */
package com.solvilia.dpstips.native_.content.delegates;

import com.solvilia.dpstips.native_.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable
{
    /**
     * Starts RESET at full volume.
     */
    private PlayState _state = PlayState.RESET;
    private OnPlayStateChangedListener _listener;
    private float _volume = 1.0f;
    private final IPlayableContent _playable;
    
    public ContentPlayDelegate(IPlayableContent playable)
    {
        _playable = playable;
    }
    
    @Override
    public boolean play()
    {
        boolean stateChanged = false;
        
        // Play works from RESET or PAUSED; the state is set before the listener runs, so
        // getPlayState inside the callback already returns PLAYING.
        if (_state != PlayState.PLAYING)
        {
            _state = PlayState.PLAYING;
            
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
            
            stateChanged = true;
        }

        return stateChanged;
    }

    @Override
    public boolean pause()
    {
        boolean stateChanged = false;
        
        // Pausing is allowed only while playing; pausing from RESET or PAUSED returns false
        // without notifying.
        if (_state == PlayState.PLAYING)
        {
            _state = PlayState.PAUSED;
            
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
            
            stateChanged = true;
        }

        return stateChanged;
    }

    @Override
    public void release()
    {
        if (_state  == PlayState.PLAYING)
        {
        }
        
    }

    @Override
    public boolean reset()
    {
        boolean stateChanged = false;
        
        // Reset works from PLAYING or PAUSED.
        if (_state != PlayState.RESET)
        {
            _state = PlayState.RESET;
            
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
            
            stateChanged = true;
        }

        return stateChanged;
    }

    @Override
    public PlayState getPlayState()
    {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
    {
        // Only one listener is kept: a new call replaces it, and null stops notifications.
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume)
    {
        // Both 0 and 1 are accepted; for example 1.01 or -0.1 throws before anything changes.
        if (volume < 0.0f || volume > 1.0f)
        { throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive."); }
        
        boolean valueChanged = false;
        
        // Uses exact float comparison; a change returns true but no listener is told about volume.
        if (_volume != volume)
        {
            _volume = volume;
            valueChanged = true;
        }
        
        return valueChanged;
    }

    @Override
    public float getVolume()
    {
        return _volume;
    }

}
