package com.solvilia.dpstips.native_.content.delegates;

import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.signal.Signal;

public interface IContentLifecycle
{
    
    /**
     * Order matters: ordinals are compared, so EXIT_FAR < OUTSIDE < FAR < NEAR < IN_VIEW, and new
     * values must keep this order.
     */
    public enum LifecycleState
    {
        EXIT_FAR, // lower than FAR; not within the far boundary
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW // on screen
    }
    
    /**
     * Any change between these values dispatches the ready-to-display signal.
     */
    public enum ReadyState
    {
        NONE,
        
        PARTIAL,
        
        FULL
    }
    
    public abstract void onOutside();

    /**
     * subPriority becomes part of the LoadPriority; location is kept until onOutside or onExitFar.
     */
    public abstract void onFar(int subPriority, WindowLocation location);

    public abstract void onNear(int subPriority, WindowLocation location);

    public abstract void onInView();

    public abstract void onExitFar();

    public abstract void onFocus();

    public abstract void onUnfocus();
    
    public abstract LifecycleState getLifecycleState();
    
    public abstract boolean isFocused();
    
    public abstract void setReadyState(ReadyState _readyState);
    
    public abstract void addReadyToDisplayHandler(Signal.Handler<IContent> handler);
    
    public abstract void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
    
    public abstract ReadyState getReadyState();

    /**
     * Adds the specified object to the list of items preventing the content view from being visible.
     * 
     * @param blocker
     *            The object preventing view visibility.
     * 
     * @return True if the blocker was added and is now the only one on the list, false otherwise.
     */
    public abstract boolean addVisibilityBlocker(Object blocker);

    /**
     * Removes the specified object from the list of items preventing the content view from being visible. If the object
     * was the sole remaining blocker on the list, the view is made visible.
     * 
     * @param blocker
     *            The object preventing view visibility.
     * @return True if this blocker was removed and the view was made visible, false otherwise
     */
    public abstract boolean removeVisibilityBlocker(Object blocker);

    /**
     * Carries View.VISIBLE or View.INVISIBLE each time blockers change the view's visibility.
     */
    public abstract Signal<Integer> getChangingVisibilitySignal();
}
