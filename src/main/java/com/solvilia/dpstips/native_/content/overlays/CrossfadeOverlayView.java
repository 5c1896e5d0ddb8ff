/*
 * Crossfade view for an overlay: CrossfadeView handles the three content items, the signal factory
 * and the fade duration. This class adds only the overlay model and its article, which getData and
 * getArticle return unchanged for IOverlayView.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;

import com.solvilia.dpstips.native_.content.CrossfadeView;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
    private final Overlay _overlay;
    private final Article _article;

    /**
     * The content arguments are passed straight to CrossfadeView, which decides how each one is
     * shown and faded.
     */
    public CrossfadeOverlayView(final Context context, final LoadPriority.ContentType contentType, final IContent firstContent,
            final IContent secondContent, final IContent thirdContent, final SignalFactory signalFactory,
            final Article article, final Overlay overlay, final int crossfadeDurationMillis) {
        super(context, contentType, firstContent, secondContent, thirdContent, signalFactory, crossfadeDurationMillis);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
