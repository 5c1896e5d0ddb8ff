/*
 * Turns one page of a PDF asset into a reference-counted bitmap, off the main thread. Setter
 * methods store scaling, viewport, window size, justification and scaling behaviour in fields, and
 * render() copies them into a PdfPageBitmapRequest at call time, so they must be set before
 * rendering. The request goes either to a synchronous MuPDF path or to an asynchronous path that
 * blocks on a sink callback, chosen by PdfUtils.enableMuPDF. Both paths lazily create and open one
 * PdfDocument kept in _pdfDoc, which unload() releases. render() then maps the numeric response
 * status to exceptions, or stamps the bitmap with its viewport, scale and crop box.
 */
package com.solvilia.dpstips.native_.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HorizontalJustification;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.ScalingBehavior;
import com.solvilia.dpstips.native_.foliomodel.VerticalJustification;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.image.RefCountedPdfBitmap;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.pdf.PdfDocument;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.pdf.PdfPageBitmapRequest;
import com.solvilia.dpstips.native_.pdf.PdfPageBitmapResponse;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.PdfUtils;
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * This class renders a PDF document or page.
 */
public class PdfAssetRenderer extends AbstractRenderer {
    /**
     * Turned on by any call to setScalingBehavior and never turned off again; when true,
     * calculateSrcRect uses overlay clipping instead of the full scaled page.
     */
    private boolean          _isOverlay              = false;
    /**
     * Fixed at construction. Only scalable renderers accept setViewport, take the scaling factors
     * unclamped, and may render with a viewport that differs from the previous render.
     */
    private boolean          _isViewportScalable     = false;
    /**
     * Sent as the request's zoomLevel and used to size the source rectangle; for a non-scalable
     * renderer it always equals the clamped anchor factor.
     */
    private float            _scalingFactor          = 1.0f;
    private float            _anchorScalingFactor    = 1.0f;
    /**
     * Viewport used by the last render, empty until the first one; render compares it with
     * _viewportRect to catch viewport changes on non-scalable renderers.
     */
    private Rect             _prevViewportRect       = new Rect();
    private Rect             _viewportRect           = new Rect();
    private Dimension        _contentDeclaredSize    = null;
    private Dimension        _windowSize             = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification   _verticalJustification   = VerticalJustification.TOP;
    private ScalingBehavior  _scalingBehavior        = null;
    /**
     * Set only while an asynchronous render is in progress and cleared to null when it ends.
     */
    private PdfDocumentAdviseSink _sink              = null;

    /**
     * Created on the first render and reused by later renders until unload() releases it and sets
     * it back to null.
     */
    private PdfDocument _pdfDoc = null;

    private final PdfAsset  _asset;
    /**
     * Upper bound for the anchor factor of a non-scalable renderer, computed once from the asset.
     */
    private final float     _maxAnchorScalingFactor;
    private PdfManager _pdfManager;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> taskScheduler, PdfManager pdfManager, boolean isViewportScalable, FolioViewUtils folioViewUtils, ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(taskScheduler);
        // The article is only checked here and is not kept.
        if (article == null || article.getFolio() == null)
            throw new IllegalArgumentException("Article/Folio is NULL.");
        _isViewportScalable = isViewportScalable;
        _asset              = asset;
        _pdfManager         = pdfManager;
        
        _threadUtils        = threadUtils;
        _bitmapFactory      = bitmapFactory;
        _fileUtils          = fileUtils;
        
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Both rendering paths block the calling thread, the asynchronous one for up to 15
        // seconds.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // A non-scalable renderer cannot take a viewport because setViewport throws, so its rect
        // stays empty and this check passes; a scalable one may change it between renders.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        _prevViewportRect.set(_viewportRect);

        String fileName = _asset.uri.getPath();
        fileName = _fileUtils.normalizeUnicodeInFilePath(fileName);
        // Example: pageIndex 3 becomes page 2, and pageIndex 0 or 1 both become page 0.
        int pageNum = Math.max(_asset.pageIndex - 1, 0); // Content 'pageNo' starts from 1; Renderer 'pageNo' starts from 0
        
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        RefCountedPdfBitmap refPdfBitmap = null;
        PdfPageBitmapResponse response = null;

        request.filePath = fileName;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // Computed from the current fields; the same rect is later stored on the bitmap as its
        // viewport.
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }
        if (response != null) {
            // status codes: 0 ok, 5 timed out, 6 canceled, 7 out of memory
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            }
            else if (response.status == 6 || response.status == 5) {
                // A timeout (5) and a cancellation (6) both reach the caller as the same
                // CancellationException.
                throw new CancellationException("getPageBitmap is canceled.");
            }
            else if (response.status != 0 || response.refPdfBitmap == null) {
                // Also covers status 1, set when the callback reported a different page, and a
                // success that carries no bitmap.
                throw new IllegalStateException("getPageBitmap failed");
            }
            else {
                if ( (refPdfBitmap = response.refPdfBitmap) != null) {
                    // Records which part of the scaled page the bitmap covers, together with the
                    // scale and crop box it was made with.
                    refPdfBitmap.setViewport(request.srcRect);
                    refPdfBitmap.setScalingFactor(_scalingFactor);
                    refPdfBitmap.setCropBox(response.cropBox);
                }
            }
        }

        return refPdfBitmap;
    }

    /**
     * Starts an asynchronous page render and waits on a private lock until the sink reports a
     * status, the thread is interrupted, or 15 seconds pass, then packs the sink's fields into a
     * response.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // A new lock for each call, shared only with this call's sink, which notifies it when the
        // page is ready.
        final Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        // The sink is attached before the asynchronous request is made so that its callback can be
        // delivered to this call.
        _pdfDoc.attachSink(_sink);

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                // A failed open leaves no sink attached to the document.
                _pdfDoc.detachSink(_sink);
                _sink = null;
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }
        final long startTime = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(request);

        // The status is checked before each wait, so a callback that arrives before the wait
        // begins does not block the loop.
        synchronized(responseReadySignal) {
            // -1 means the sink has not received a response yet
            while(_sink._status == -1) {
                try {
                    // Wakes on the sink's notify or after 15 seconds; every wake rechecks the
                    // status and the total elapsed time.
                    responseReadySignal.wait(1000 * 15 /*timeout*/);
                }
                catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                    // Cancels the pending request and marks it as status 6, which render turns
                    // into a CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Measured from before the request was made, so spurious wake-ups cannot stretch
                // the total wait beyond about 15 seconds.
                if (elapsedTime >= 1000 * 15) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", request.filePath, request.pageNum, elapsedTime);
                    _sink._status = 5;
                }
                // On timeout or out of memory the document is closed and released through unload,
                // which nulls _pdfDoc so the next render creates a new one, and the detach below
                // is skipped.
                if (_sink._status == 5 || _sink._status == 7) {
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse response;
        response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A bitmap reported for a different page is rejected as status 1.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;

                if (_sink._bitmap != null) {
                    try {
                        // The sink's bitmap is copied into a reference-counted bitmap; if that
                        // copy runs out of memory, the result becomes status 7.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    }
                    catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            }
            else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }
        // The sink belongs to this call only and is dropped once its results have been copied.
        _sink = null;
        return response;
    }

    /** Renders the requested page synchronously through MuPDF.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // A null result is treated below as a cancellation (status 6).
        RefCountedBitmap refBitmap = _pdfDoc.getPageBitmapSync(request);

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();

        if (refBitmap != null) {
            response.status = 0;
            try {
                response.refPdfBitmap = refBitmap.toPdf();
                // This path yields no crop box, so render sets a null crop box on the bitmap.
                response.cropBox = null;
            }
            catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                response.refPdfBitmap = null;
                response.status = 7;
            }
            // The intermediate bitmap is released whether or not the conversion succeeded.
            refBitmap.release();
        }
        else {
            response.refPdfBitmap = null;
            response.status = 6;
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorFactor, float factor) {
        if (!_isViewportScalable) {
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorFactor);
            _scalingFactor       = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorFactor;
            _scalingFactor       = factor;
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }

        // A null or empty viewport is ignored and the previous one is kept.
        if (viewport != null && !viewport.isEmpty())
            _viewportRect.set(viewport);
    }
    
    @Override
    public Rect getViewport() {
        // Returns the live field, so changes the caller makes to it affect later renders.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        _contentDeclaredSize = size;
    }
        
    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }
    
    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }
    
    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }
    
    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload() {
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Example: an asset of 400x300 at factor 1.5 gives (0,0,600,450); a viewport of
     * (0,200,600,900) trims it to (0,200,600,450). Rect.intersect leaves the rect unchanged when
     * the two do not overlap.
     */
    private Rect calculateSrcRect() {
        int scaledWidth = Math.round(_asset.size.width * _scalingFactor);
        int scaledHeight = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, scaledWidth, scaledHeight);
        
        if (_isOverlay) {
            // Overlay mode replaces the full-page rect entirely with a rect that PdfUtils clips to
            // the viewport.
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);

        }
        else {
            if (_viewportRect != null && !_viewportRect.isEmpty()) {
                srcRect.intersect(_viewportRect);
            }
        }
        // Null window size or viewport values are logged as zeros.
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)", 
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom, _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0, _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);
        return srcRect;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Holds the results of one asynchronous page render. _status stays -1 until the callback runs,
     * which is the condition the waiting loop polls.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink
    {
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal)
        {
            _responseReadySignal = responseReadySignal;
        }

        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        @Override
        public void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox) {
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;

            synchronized(_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
