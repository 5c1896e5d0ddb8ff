package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.IOverlayView;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listen for when the content is ready to display on a set of {@link IContent} objects.
 * 
 * The ready state is dependent upon {@link IContentLifecycle.ReadyState}  
 */
public class ContentReadyHandler implements Signal.Handler<IContent>
{
    /**
     * Called only on transitions, always with the handler's key. onShowContent fires once when
     * nothing is pending, and onHideContent fires once when something becomes pending again.
     */
    public static interface ContentReadyListener
    {
        void onShowContent(Object contentKey);
        void onHideContent(Object contentKey);
    }
    
    private final Object _key;
    private final List<IContent> _contentList;
    private final ContentReadyListener _listener;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Content counts as ready when its state's ordinal is at or beyond this one, so the enum's
     * declaration order defines what "ready" means.
     */
    private final int _readyStateOrdinal;
    
    /**
     * While enabled, every watched content is in exactly one of these sets. An empty list leaves
     * both sets empty, so the constructor reports show immediately.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final ThreadUtils _threadUtils;
    
    private boolean _enabled = true;
    
    /**
     * Holds the last state reported, so repeated updates don't re-fire the listener.
     */
    private boolean _contentShown = false;
    
    /**
     * Listen for the specified {@link IContentLifecycle.ReadyState} on the set of {@link IContent} objects. Since content objects may already be ready
     * or partially ready, the current ready states are checked immediately and the listener is notified accordingly.
     * 
     * This object may be enabled and disabled in the case where a page is no longer relevant, but not disposed.
     * 
     * @param key The key passed to the content listener
     * @param contentList A list of IContent to watch
     * @param listener Receive 'showContent' and 'hideContent' events
     * @param readyState Ready state to pay attention to
     * @param threadUtils Used to run dispatches on the main thread
     */
    public ContentReadyHandler(final Object key, final List<IContent> contentList, final ContentReadyListener listener, final IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils)
    {
        _threadUtils = threadUtils;
        
        // Store the key, list and listener that are passed in.
        _key = key;
        _listener = listener;
        _contentList = contentList;
        
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();
        
        // Iterate through the content list and add each item to the pending or ready set based on
        // the item's current ready state
        for (final IContent content : contentList)
        {
            final IContentLifecycle.ReadyState readyState2 = content.getLifecycleDelegate().getReadyState();
            if (readyState2.ordinal() >= _readyStateOrdinal)
            {
                _readyContent.add(content);
            }
            else
            {
                _pendingContent.add(content);
            }
            
            // Set up a request to be notified when the content changes ready state
            content.getLifecycleDelegate().addReadyToDisplayHandler(ContentReadyHandler.this);
        }
        
        // Based on the ready state of the content, fire the appropriate event
        updateContentShown();
    }
    
    public void setEnabled(final boolean enabled)
    {
        if (_enabled != enabled)
        {
            _enabled = enabled;
            
            for (final IContent content : _contentList)
            {
                if (_enabled)
                {
                    // Each state is re-read because changes made while disabled were not received.
                    final IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
                    if (readyState.ordinal() >= _readyStateOrdinal)
                    {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    }
                    else
                    {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    
                    // Set up a request to be notified when the content changes ready state
                    content.getLifecycleDelegate().addReadyToDisplayHandler(ContentReadyHandler.this);
                }
                else
                {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(ContentReadyHandler.this);
                    
                    // Disabling empties both sets and unregisters from every content, but
                    // _contentShown is kept. Re-enabling therefore fires an event only if the
                    // recomputed state differs from the last one reported.
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            
            if (_enabled)
            {
                updateContentShown();
            }
        }
    }
    
    @Override
    public void onDispatch(final IContent data)
    {
        // Call onDispatch on main thread
        
        if (!_threadUtils.isMainThread())
        {
            // Off the main thread the call is re-posted and this one returns, so set updates and
            // listener calls from dispatches happen on the UI thread.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onDispatch(data);
                }
            });
            return;
        }

        // Dispatches that arrive while disabled are dropped; setEnabled(true) recomputes from the
        // current states instead.
        if (_enabled)
        {
            final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            
            if (readyState.ordinal() >= _readyStateOrdinal)
            {
                _readyContent.add(data);
                _pendingContent.remove(data);
            }
            else
            {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }
            
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), (data instanceof IOverlayView) ? ((IOverlayView)data).getData().id : null);
            
            updateContentShown();
        }
    }
    
    private void updateContentShown()
    {
        // Show is decided only by the pending set being empty, not by how much content is ready.
        if (_pendingContent.isEmpty())
        {
            if (!_contentShown)
            {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        }
        else
        {
            if (_contentShown)
            {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }
}
