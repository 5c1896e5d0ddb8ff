/*
 * MuPDF-backed PdfLibrary: the constructor starts a worker thread and blocks until its handler is
 * ready, newPdfDocument hands out reference-counted MuPdfDocument instances cached by file path,
 * and postToWorkerThread runs tasks such as core destruction on that thread. The bitmap pool is a
 * static field filled by static injection, so it must be set before the first document is created
 * or documents receive a null pool.
 */
package com.solvilia.dpstips.native_.pdf;

import android.content.Context;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
    @Inject
    static BitmapPool _bitmapPool;

    /**
     * Static, so constructing another MuPdfLibrary replaces the thread that every instance posts
     * to.
     */
    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context context)
    {
        super(context);

        _initialized = true;

        // startup MuPdfWorkerThread
        //
        Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();

        synchronized (readySignal)
        {
            try
            {
                // Looping on isReady covers both a spurious wakeup and a worker that signalled
                // before this thread began waiting; an interrupt ends the wait without the thread
                // being ready.
                while (!_workerThread.isReady())
                {
                    // Release 'readySignal' and wait for message from worker thread.
                    // 'readySignal' is re-acquired after the 'wait()' returns.
                    readySignal.wait();
                }
            }
            catch (InterruptedException e)
            {
                // ignored
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath)
    {
        if (filePath == null || filePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument pdfDocument = (MuPdfDocument)_pdfDocMap.get(filePath);
        if (pdfDocument == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDocument = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDocument);
        }

        // Each call adds a reference, cached or new, so every newPdfDocument must be balanced by
        // one releasePdfDocument; two calls for the same path give a count of 2.
        pdfDocument.AddRef();

        return pdfDocument;
    }

    @Override
    public void postToWorkerThread(Runnable runnable)
    {
        _workerThread.post(runnable);
    }
}
