package com.solvilia.dpstips.native_.content.delegates;

import com.solvilia.dpstips.native_.content.IPlayableContent;

public interface IPlayable
{
    public boolean play();

    public boolean pause();

    public void release();

    public boolean reset();
    
    /**
     * play, pause and reset return true only when they change this state.
     */
    public enum PlayState
    {
        RESET,
        PLAYING,
        PAUSED
    }
    
    public interface OnPlayStateChangedListener
    {
        /**
         * sender is the playable content, not the delegate that changed state.
         */
        void onPlayStateChange(IPlayableContent sender, PlayState state);
    }
    
    public PlayState getPlayState();
    
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
    
    /**
     * Changes the playback volume to the specified value. Values greater than 1 or less than 0 will throw an exception.
     * 
     * @param volume A units percentage to scale the audible volume to.
     * @return True if value changed, false otherwise.
     */
    public boolean changeVolume(float volume);
    
    public float getVolume();
}
