/*
 * Tracks where a piece of content sits relative to the visible window, whether it has focus, how
 * ready it is to display and which objects are hiding its view. The lifecycle callbacks onOutside,
 * onFar, onNear, onInView and onExitFar set the state and window location, and recompute the load
 * priority from content type, state and sub-priority. Ready-state changes are guarded by their own
 * lock and broadcast to registered ready-to-display handlers, which onExitFar drops. Visibility
 * blockers form a set: the first one hides the view, removing the last one shows it, and each such
 * change is also dispatched on the changing-visibility signal.
 */
package com.solvilia.dpstips.native_.content.delegates;

import android.view.View;

import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle
{
    /**
     * Starts OUTSIDE and each lifecycle callback overwrites it; subclasses compare its ordinal,
     * where EXIT_FAR ranks lowest and IN_VIEW highest.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    /**
     * Null until the first onFar, onNear or onInView, and set back to null by onExitFar; onOutside
     * leaves the last value in place.
     */
    protected LoadPriority _loadPriority;
    protected WindowLocation _location = null;
    
    protected boolean _isFocused = false;
    
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    
    protected ReadyState _readyState = ReadyState.NONE;
    private final Object _readyStateLock = new Object();
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to _readyToDisplaySignal, so a handler is added to the signal at
     * most once and removed from it only if it was added here.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;
    
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType cType, SignalFactory sFactory)
    {
        _content = content;
        _contentType = cType;
        _readyToDisplaySignal = sFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = sFactory.createSignal();
    }

    @Override
    public void onOutside()
    {
        _state = LifecycleState.OUTSIDE;
        // Going outside drops the window location but keeps the last load priority.
        _location = null;
    }

    @Override
    public void onFar(int subPriority, WindowLocation location)
    {
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(subPriority);
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(subPriority);
    }

    @Override
    public void onInView()
    {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // Being in view always uses sub-priority 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar()
    {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        
        // The signal and its mirror set are cleared together, so addReadyToDisplayHandler can
        // register the same handlers again later.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus()
    {
        _isFocused = true;
    }

    @Override
    public void onUnfocus()
    {
        _isFocused = false;
    }
    
    @Override
    public synchronized LifecycleState getLifecycleState()
    {
        return _state;
    }
    
    public synchronized WindowLocation getWindowLocation()
    {
        return _location;
    }
    
    @Override
    public synchronized boolean isFocused()
    {
        return _isFocused;
    }
    
    @Override
    public void setReadyState(ReadyState state)
    {
        synchronized (_readyStateLock)
        {
            // Handlers are notified only on a real change, and while the lock is still held, so
            // getReadyState inside a handler returns the new state. Example: NONE to PARTIAL to
            // PARTIAL to FULL dispatches twice.
            if (_readyState != state)
            {
                _readyState = state;
                
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }
    
    public synchronized LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }
    
    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        if (_readyToDisplayHandlers.add(handler))
        {
            _readyToDisplaySignal.add(handler);
        }
    }
    
    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        if (_readyToDisplayHandlers.remove(handler))
        {
            _readyToDisplaySignal.remove(handler);
        }
    }
    
    @Override
    public ReadyState getReadyState()
    {
        synchronized (_readyStateLock)
        {
            return _readyState;
        }
    }
    
    @Override
    public boolean addVisibilityBlocker(Object blocker)
    {
        boolean changedVisibility = true;
        // Visibility changes only when the blocker is new and the set was empty before. Example:
        // adding A hides the view and returns true, adding B then returns false, and adding A
        // again also returns false.
        if (!(_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1))
        {
            changedVisibility = false;
        }
        else
        {
            setContentVisibility(blocker, View.INVISIBLE);
        }
        
        return changedVisibility;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean changedVisibility = false;
        // Continuing that example, removing A returns false because B remains, removing B empties
        // the set, shows the view and returns true, and removing an unknown object returns false.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty())
        {
            setContentVisibility(blocker, View.VISIBLE);
            changedVisibility = true;
        }
        
        return changedVisibility;
    }
    
    protected void setContentVisibility(Object blocker, int visibility)
    {
        // The view is updated before listeners are told, so a handler receiving View.INVISIBLE or
        // View.VISIBLE already finds the view in that state.
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }
    
    @Override
    public Signal<Integer> getChangingVisibilitySignal()
    {
        return _changingVisibilitySignal;
    }
    
    protected void updateLoadPriority(int subPriority)
    {
        
        // A new LoadPriority is built only when type, state or sub-priority differs, so an
        // unchanged priority keeps the same instance. Example: onNear with 2 twice keeps one
        // object, while onNear with 3 or a later onInView replaces it.
        if (_loadPriority == null ||
            _loadPriority.getContentType() != _contentType ||
            _loadPriority.getLifecycleState() != _state ||
            _loadPriority.getSubPriority() != subPriority)
        {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
