// STAND-IN, not the real thing: the Tetra PDF engine's page view, which cannot be had here. It opens a document and
// draws the requested part of a page on the engine's worker thread (ARViewer), handing the drawing to Apache PDFBox
// (com.solvilia.stubs.pdf.PdfBoxPageRenderer), and reports each page through TetraPdfDocument.onPageBitmapReady
// with status 0 (ok), 1 (failed), 6 (cancelled) or 7 (out of memory).
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.solvilia.dpstips.native_.pdf.PdfPageBitmapRequest;
import com.solvilia.dpstips.native_.pdf.TetraPdfDocument;
import com.solvilia.stubs.pdf.PdfBoxPageRenderer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView {

    private static final String TAG = "PageView";
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private final TetraPdfDocument _document;
    /**
     * Used on the worker thread only.
     */
    private PdfBoxPageRenderer _renderer = null;
    /**
     * Raised by every new request, cancel and close; a queued render that no longer matches it is
     * dropped without a callback.
     */
    private final AtomicInteger _generation = new AtomicInteger();

    public PageView(TetraPdfDocument document) {
        _document = document;
    }

    /**
     * Opens the document, tells it it is open, then draws the first request.
     */
    public void openDocument(final PdfPageBitmapRequest request) {
        final int generation = _generation.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (open(request)) {
                    _document.onOpened();
                    render(request, generation);
                }
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
        final int generation = _generation.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (open(request)) {
                    render(request, generation);
                }
            }
        });
    }

    public void cancelGetPageBitmap() {
        _generation.incrementAndGet();
    }

    public void closeDocument() {
        _generation.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (_renderer != null) {
                    _renderer.close();
                    _renderer = null;
                }
            }
        });
    }

    private boolean open(PdfPageBitmapRequest request) {
        if (_renderer == null) {
            String path = request.filePath != null ? request.filePath : _document.getFilePath();
            try {
                _renderer = new PdfBoxPageRenderer(path);
            } catch (IOException e) {
                Log.e(TAG, "Cannot open " + path, e);
                _document.onPageBitmapReady(request.pageNum, STATUS_FAILED, null, null);
                return false;
            }
        }
        return true;
    }

    private void render(PdfPageBitmapRequest request, int generation) {
        if (generation != _generation.get()) {
            return;
        }

        int status;
        Bitmap bitmap = null;
        Rect cropBox = null;
        try {
            cropBox = _renderer.getCropBox(request.pageNum);
            double width = request.declaredSize != null ? request.declaredSize.width : cropBox.width();
            double height = request.declaredSize != null ? request.declaredSize.height : cropBox.height();
            int pageWidth = (int) Math.round(width * request.zoomLevel);
            int pageHeight = (int) Math.round(height * request.zoomLevel);
            Rect srcRect = request.srcRect != null ? request.srcRect : new Rect(0, 0, pageWidth, pageHeight);

            ARBitmapPool pool = ARApp.getBitmapPool();
            bitmap = pool != null ? pool.getBitmap(srcRect.width(), srcRect.height()) : null;
            if (bitmap == null) {
                status = STATUS_OUT_OF_MEMORY;
            } else {
                _renderer.drawPage(bitmap, request.pageNum, pageWidth, pageHeight,
                        srcRect.left, srcRect.top, srcRect.width(), srcRect.height(), request.isOverlay);
                status = STATUS_OK;
            }
        } catch (OutOfMemoryError e) {
            status = STATUS_OUT_OF_MEMORY;
            bitmap = null;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot draw page " + request.pageNum + " of " + request.filePath, e);
            status = STATUS_FAILED;
            bitmap = null;
        }

        // A cancel while drawing drops the result; the reader has stopped waiting for it.
        if (generation == _generation.get()) {
            _document.onPageBitmapReady(request.pageNum, status, status == STATUS_OK ? bitmap : null, cropBox);
        }
    }
}
