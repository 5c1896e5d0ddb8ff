/*
 * Picks and builds a renderer for each asset by its runtime type. All PDF renderers share one task
 * scheduler and all raster renderers share another, both created on the same executor with an
 * argument of 1. The injected collaborators are handed to each PDF renderer it creates.
 * releaseResources cancels work on both schedulers and then queues a release of the PDF library on
 * the PDF scheduler.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.pdf.PdfLibrary;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Creates asset renderers. Creates Thread schedulers that limit the amount of
 * concurrent rendering.
 */
@Singleton
public class RendererFactory {
    private final BackgroundExecutor _executor;
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;
    
    @Inject public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }
    
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer;
        if (asset instanceof PdfAsset) {
            // Renderers from this general path are never viewport-scalable.
            renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            // The declared size is the asset's own size; rendererForPdfAsset does the same.
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset fails every instanceof check and then throws a NullPointerException
            // here, at getClass().
            throw new IllegalArgumentException("Invalid asset type: "+asset.getClass().getName());
        }
        return renderer;
    }
    
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isHighQuality, boolean viewportScalable) {
        AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager, viewportScalable, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }
    
    public void releaseResources() {
        // Pending renders are cancelled first; the release task is then queued on the same PDF
        // scheduler, with a null priority.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();
        
        // schedule a task to release PDF library resources
        final ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        _pdfScheduler.schedule(task, null);
    }
    
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The task always returns true once releaseResources returns; an exception thrown
                // by it propagates through the task instead.
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
