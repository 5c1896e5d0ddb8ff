/*
 * Wraps a MuPDFCore opened in the constructor and renders page regions synchronously into pooled
 * bitmaps. getPageBitmapSync allows one render at a time through the inherited _renderPending
 * flag, registers this document as the library's current PDF, then draws a srcRect-sized region of
 * the zoomed page. close marks the document closed at once and posts the core's destruction to the
 * library worker thread. _coreLock is shared by drawing and destruction, so a draw already in
 * progress finishes before the core is destroyed and later draws are skipped.
 */
package com.solvilia.dpstips.native_.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.image.BitmapPool;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
    private final BitmapPool _bitmapPool;

    private MuPDFCore _muPdfCore = null;
    private final Object _coreLock = new Object();
    /**
     * Stays 0 when opening fails or the file has no pages; it is only used to decide whether to
     * log the file as invalid.
     */
    private int _numPages = 0;

    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath)
    {
        super(pdfLibrary, filePath);

        _bitmapPool = bitmapPool;

        try
        {
            // An exception from either the constructor or countPages leaves _opened false, so
            // getPageBitmapSync later returns null without drawing.
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        }
        catch (Exception e)
        {
            _opened = false;
        }

        // A zero-page file is only logged: _opened stays true in that case.
        if (!_opened || _numPages == 0)
        {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close()
    {
        // Clearing _opened first makes new render calls return null immediately, even before the
        // worker thread has destroyed the core.
        super.close();

        // The core is destroyed on the worker thread rather than on the caller's thread;
        // closeInternal then waits on _coreLock for any draw still running.
        _pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                closeInternal();
            }
        });
    }

    /**
     * Does nothing here: no bitmap is rendered and no sink is notified, so callers of this class
     * must use getPageBitmapSync.
     */
    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest)
    {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest)
    {
        RefCountedBitmap refBitmap = null;

        if (_opened)
        {
            // A second caller arriving while a render is pending throws instead of waiting;
            // cancelGetPageBitmap and close reset the flag.
            if (!_renderPending.compareAndSet(false, true))
            {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }

            // Makes this document the library's current PDF, which releases the previous one and
            // adds a reference that keeps this one open.
            _pdfLibrary.onGetPageBitmap(this);

            // Try to get a bitmap to render into from the pool.
            Dimension bitmapSize = new Dimension(pageBitmapRequest.srcRect.width(),
                                                 pageBitmapRequest.srcRect.height());
            // The bitmap matches srcRect, not the whole page; if the pool returns null, nothing is
            // drawn and null is returned after the pending flag is cleared.
            refBitmap = _bitmapPool.getBitmap(bitmapSize, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null)
            {
                // Full page size at this zoom, e.g. declaredSize 768x1024 at zoomLevel 1.5 gives
                // 1152x1536; srcRect then selects the region of that scaled page to draw.
                int pageScaledWidth = (int)Math.round(pageBitmapRequest.declaredSize.width *
                                                      pageBitmapRequest.zoomLevel);
                int pageScaledHeight = (int)Math.round(pageBitmapRequest.declaredSize.height *
                                                       pageBitmapRequest.zoomLevel);
                // closeInternal takes the same lock, so the core is not destroyed mid-draw; once it
                // is destroyed nothing is drawn.
                boolean drawn = false;
                synchronized (_coreLock)
                {
                    // A null core means closeInternal has already run, so drawn stays false and
                    // the bitmap is discarded below.
                    if (_muPdfCore != null)
                    {
                        _muPdfCore.drawPage(refBitmap.getBitmap(),
                                            pageBitmapRequest.pageNum,
                                            pageScaledWidth,
                                            pageScaledHeight,
                                            pageBitmapRequest.srcRect.left,
                                            pageBitmapRequest.srcRect.top,
                                            pageBitmapRequest.srcRect.width(),
                                            pageBitmapRequest.srcRect.height(),
                                            pageBitmapRequest.isOverlay);
                        drawn = true;
                    }
                }

                // An interrupt during drawing, or a core closed before it, discards the result: the
                // bitmap is released and null returned.
                if (Thread.interrupted() || !drawn) // manually flush isInterrupted flag with Thread.interrupted(), which clears the flag in the process
                {
                    // Returns the pooled bitmap's reference so an unused render does not hold it.
                    refBitmap.release();
                    refBitmap = null;
                }
            }

            // Cleared whether or not a bitmap was produced, so the next request can start.
            _renderPending.set(false);
        }

        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // Only clears the flag so a new request may start; it does not stop a draw already in
        // progress.
        _renderPending.set(false);
    }

    /**
     * Runs on the worker thread; the null check makes a second call do nothing after the core is
     * destroyed.
     */
    private void closeInternal()
    {
        synchronized (_coreLock)
        {
            if (_muPdfCore != null)
            {
                _muPdfCore.onDestroy();
                _muPdfCore = null;
            }
        }
    }
}
