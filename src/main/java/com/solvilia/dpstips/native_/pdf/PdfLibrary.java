/*
 * Base library owning static state shared by every instance: the app context, a map of open
 * documents keyed by file path, and the current PDF. newPdfDocument returns a document carrying a
 * reference; releasePdfDocument drops one and, at zero, closes it and removes it from the map.
 * onGetPageBitmap moves an extra reference from the previous current PDF to the one being
 * rendered. releaseResources drops the current PDF and then closes whatever is still mapped.
 */
package com.solvilia.dpstips.native_.pdf;

import android.content.Context;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
    /**
     * Stays false until a subclass constructor sets it; while false, releasePdfDocument and
     * releaseResources do nothing.
     */
    protected static boolean _initialized = false;
    protected static Context _appContext = null;
    protected static PdfDocument _currentPdf = null;
    /**
     * Static and replaced by every constructor call, so a second library instance starts with an
     * empty map.
     */
    protected static ConcurrentHashMap<String,PdfDocument> _pdfDocMap = null;

    public PdfLibrary(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("context was null");
        }

        _appContext = context;
        _pdfDocMap = new ConcurrentHashMap<String,PdfDocument>();
    }

    public synchronized void releasePdfDocument(PdfDocument pdfDocument)
    {
        if (_initialized && pdfDocument != null)
        {
            // For example, a document opened twice and then made current holds 3 references; it is
            // closed and unmapped only after the third release.
            if (pdfDocument.Release() == 0)
            {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
                pdfDocument.close();
                _pdfDocMap.remove(pdfDocument.getFilePath());
            }
        }
    }

    public abstract PdfDocument newPdfDocument(String filePath);

    public synchronized void onGetPageBitmap(PdfDocument pdfDocument)
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());

        // Releasing null does nothing, so the first render only sets and references the current
        // PDF.
        releasePdfDocument(_currentPdf);
        _currentPdf = pdfDocument;
        _currentPdf.AddRef();
    }

    public synchronized void releaseResources()
    {
        if (_initialized)
        {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            // Anything still mapped after the current PDF is released was never released by its
            // holders; those documents are closed whatever their count, then the map is cleared.
            if (!_pdfDocMap.isEmpty())
            {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());

                Iterator iter = _pdfDocMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    PdfDocument pdfDocument = (PdfDocument)entry.getValue();
                    pdfDocument.close();
                }

                _pdfDocMap.clear();
            }
        }
    }

    public PdfDocument getCurrentPdf()
    {
        // Unsynchronized read of the static field; the result can change as soon as another render
        // starts.
        return _currentPdf;
    }

    public abstract void postToWorkerThread(Runnable runnable);
}
