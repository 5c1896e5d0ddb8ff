package com.solvilia.dpstips.native_.content;

import android.content.Context;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.HtmlAsset;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton used to create content to be displayed in folio view, all of which is of type
 * {@link IContent}.
 */
@Singleton
public class ContentFactory
{
    @Inject FolioViewUtils _folioViewUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;

    @Inject BitmapFactory _bitmapFactory;

    @Inject RendererFactory _rendererFactory;

    @Inject PdfManager _pdfManager;

    @Inject ActivityLifecycleService _activityLifecycleService;

    @Inject
    public ContentFactory() { }

    /**
     * Creates an {@link IContent} to represent the specified tile. For raster and PDF tiles, this
     * creates a {@link CrossfadeView} to handle both browse-state (low-res) and focus-state (high-res)
     * contents.
     * @param article The article owning the tile
     * @param tl The Tile  
     * @param context The {@link Context} into which the content will be used.
     * @return An {@link IContent} to represent the given folio tile, or null if there is none.
     */
    public IContent contentForTile(final Article article, final Tile tl, final Context context)
    {
        // Stays null for a null tile, or for content that is not raster, PDF or HTML, so callers
        // must handle a null result.
        IContent bgCover = null;
        
        if (tl != null)
        {
            RasterAsset bgAsset = null;
            // Only a raster browse thumbnail becomes the low-res background. Any other thumbnail
            // type is ignored and the tile gets no background view.
            if(tl.browseThumbnail instanceof RasterAsset)
            {
                bgAsset = (RasterAsset)tl.browseThumbnail;
            }
            
            if (tl.content instanceof RasterAsset)
            {
                final RasterAsset rasterAsset = (RasterAsset) tl.content;
                bgCover = contentForRasterAsset(article, rasterAsset, bgAsset, context);
            }
            else if (tl.content instanceof PdfAsset)
            {
                final PdfAsset pdfAsset = (PdfAsset)tl.content;
                bgCover = contentForPdfAsset(article, pdfAsset, bgAsset, context);
            }
            else if(tl.content instanceof HtmlAsset)
            {              
                final HtmlAsset htmlAsset = (HtmlAsset)tl.content;
                bgCover = contentForHtmlAsset(article, htmlAsset, bgAsset, context);
            }
        }       
        return bgCover;
    }
    
    /**
     * Wraps an optional low-res background and the full raster foreground in one CrossfadeView.
     * Raster tiles get no viewport view, so that slot is null.
     */
    private CrossfadeView contentForRasterAsset(final Article article, final RasterAsset fgAsset, final RasterAsset bgAsset, final Context context)
    {
        final AssetView bg;
        // A tile without a raster browse thumbnail gets a null background, and CrossfadeView
        // receives that null as is.
        if (bgAsset == null)
        {
            bg = null;
        }
        else
        {
            bg = new AssetView(context, bgAsset, _rendererFactory.rendererForAsset(article, bgAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }
        
        final AssetView fg = new AssetView(context, fgAsset, _rendererFactory.rendererForAsset(article, fgAsset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        
        final CrossfadeView bgCover = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, bg, fg, null, _signalFactory, -1);
        
        return bgCover;
    }
    
    private CrossfadeView contentForPdfAsset(final Article article, final PdfAsset pdfAsset, final RasterAsset bgAsset, final Context context)
    {
        // The thumbnail may be absent, so its URI is logged as null rather than dereferenced.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(), bgAsset == null ? null : bgAsset.uri.toString());
       
        // Create the background, foreground and viewport AssetViews
        // For the background view, we use the browse thumbnail asset, if there is one
        // For the foreground and viewport views, we render from the PDF asset

        final AssetView bg;
        if (bgAsset == null)
        {
            bg = null;
        }
        else
        {
            bg = new AssetView(context, bgAsset, _rendererFactory.rendererForAsset(article, bgAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }
        // Foreground and viewport render the same PDF through two renderers that differ only in
        // the last flag. They load under different content types, so each is prioritized
        // separately.
        final AssetView fg = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        final AssetView viewport = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);
               
        final CrossfadeView pdfView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, bg, fg, viewport, _signalFactory, -1);
        
        return pdfView;
    }

    /**
     * HTML tiles ignore the browse thumbnail and are not wrapped in a CrossfadeView. The view
     * loads as tile foreground.
     */
    private IContent contentForHtmlAsset(final Article article, final HtmlAsset asset, final RasterAsset bgAsset, final Context context)
    {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        // The named anchor and trusted-content flag are taken from the owning article when the
        // view is created.
        final HtmlAssetView view = new HtmlAssetView(context, asset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);
        return view;
    }

}
