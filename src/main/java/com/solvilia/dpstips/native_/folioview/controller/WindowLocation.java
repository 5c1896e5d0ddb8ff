/*
 * Names the nine slots of a window around the content currently in view, in ordinal order IN_VIEW,
 * NEAR_RIGHT, NEAR_DOWN, NEAR_LEFT, NEAR_UP, FAR_RIGHT, FAR_DOWN, FAR_LEFT, FAR_UP. Each slot
 * carries a lifecycle state, a signed distance from the in-view item, a sub-priority and an
 * enabled flag. WindowSize relies on this ordinal order and on the distances.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),  // Sub-priorities increase with order added
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

    private final LifecycleState _initialState;
    /**
     * This is the only mutable field, and each enum constant exists once per class loader, so
     * setLifecycleState changes the state seen by every user of that constant until reset restores
     * it.
     */
    private LifecycleState _state;
    /**
     * The sign gives the direction: positive for right and down, negative for left and up. The
     * magnitude is 1 for near slots, 2 for far slots and 0 for IN_VIEW.
     */
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;

    private WindowLocation(LifecycleState state, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled)
    {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState()
    {
        return _state;
    }

    public void setLifecycleState(LifecycleState lifecycleState)
    {
        _state = lifecycleState;
    }

    public int getDistanceFromInView()
    {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow()
    {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void reset()
    {
        _state = _initialState;
    }
}
