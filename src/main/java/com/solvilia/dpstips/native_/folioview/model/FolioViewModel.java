/*
 * Holds app-wide view state for the open folio: the folio, its anchor scale, the orientation, the
 * fullscreen video overlay and a cache of per-overlay view models. Simple accessors lock on the
 * instance, the overlay cache locks on its map, and setCurrentFolio takes both, instance first.
 * Switching folios clears listeners on the old folio and its articles, empties the cache and
 * dispatches a change message.
 */
package com.solvilia.dpstips.native_.folioview.model;

import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel
{
    private volatile Folio _currentFolio;
    private volatile float _currentFolioAnchorScale;

    private volatile Orientation _currentOrientation;

    private final Map<Overlay, ContentViewModel<?>> _currentOverlays;

    private VideoOverlayViewModel _fullscreenVideoOverlay;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal;

    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory)
    {
        _currentFolio = null;
        _currentFolioAnchorScale = 1;
        _currentOrientation = null;
        _currentOverlays = new HashMap<> ();
        _fullscreenVideoOverlay = null;
        _currentFolioChangedSignal = null;

        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    synchronized public void setCurrentFolio( Folio folio )
    {
        _bindingService.setCurrentFolio( folio );

        // Runs only when a different folio was set before: setting the first folio keeps the
        // cache, and setting the same folio again keeps its listeners and cached view models.
        synchronized( _currentOverlays )
        {
            if ( _currentFolio != null && _currentFolio != folio )
            {
                _currentFolio.getScrollPositionChangedSignal().removeAll();

                for ( Article a : _currentFolio.getArticles() )
                    a.getScrollPositionChangedSignal().removeAll();

                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> msg = null;

        // The message is built before _currentFolio is overwritten so it can carry the old value;
        // for the same folio no message is sent, yet the anchor scale below still resets to 1.
        if ( _currentFolio != folio )
            msg = new ChangeSignalMessage<Folio> ( _currentFolio, folio, this );

        _currentFolio = folio;
        _currentFolioAnchorScale = 1;

        // Dispatch happens after the new folio is stored and while the instance lock is still
        // held, so a listener that calls getCurrentFolio on this thread sees the new folio.
        if ( msg != null )
            _currentFolioChangedSignal.dispatch(msg);
    }

    synchronized public Folio getCurrentFolio()
    {
        return _currentFolio;
    }


    synchronized public void setCurrentFolioAnchorScale( float scale )
    {
        _currentFolioAnchorScale = scale;
    }

    synchronized public float getCurrentFolioAnchorScale()
    {
        return _currentFolioAnchorScale;
    }

    synchronized public void setCurrentOrientation( Orientation orientation )
    {
        _currentOrientation = orientation;
    }
    synchronized public Orientation getCurrentOrientation()
    {
        return _currentOrientation;
    }

    public ContentViewModel<?> getOverlay( Overlay overlay, Article article )
    {
        synchronized( _currentOverlays )
        {
            // A cached model keeps the article it was first created with. Only a VideoOverlay gets
            // a view model; other overlay types return null and are not cached.
            ContentViewModel<?> model = _currentOverlays.get(overlay);

            if ( model == null )
            {
                if ( overlay instanceof VideoOverlay )
                    model = new VideoOverlayViewModel((VideoOverlay)overlay, article);

                if ( model != null )
                    _currentOverlays.put(overlay, model);
            }

            return model;
        }
    }

    synchronized public void setFullscreenVideoOverlay ( VideoOverlayViewModel model )
    {
        _fullscreenVideoOverlay = model;
    }

    synchronized public VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest()
    {
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal()
    {
        return _currentFolioChangedSignal;
    }
}
