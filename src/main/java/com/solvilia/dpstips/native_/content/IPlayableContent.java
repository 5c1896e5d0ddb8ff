/*
 * Contract for content that exposes a delegate controlling its playback.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.content.delegates.IPlayable;

public interface IPlayableContent
{
    IPlayable getPlayDelegate();
}
