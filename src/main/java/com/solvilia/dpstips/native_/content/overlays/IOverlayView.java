package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.model.Article;

/**
 * Identifies an overlay view.
 *
 */
public interface IOverlayView extends IContent {

    /**
     * @return The overlay model used to configure the view.
     */
    public Overlay getData();

    /**
     * @return The parent article containing the view.
     */
    public Article getArticle();

}
