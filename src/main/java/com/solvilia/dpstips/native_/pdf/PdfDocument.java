/*
 * Base for a rendered PDF document: it holds the owning library and file path, a reference count
 * changed by AddRef and Release, and a list of sinks notified by onPageBitmapReady. Subclasses use
 * the _renderPending and _opened flags to gate rendering, while PdfLibrary drives the reference
 * count and calls close when it reaches zero.
 */
package com.solvilia.dpstips.native_.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument
{
    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;
    /**
     * Changed only inside synchronized methods on this object.
     */
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    /**
     * Atomic because the render path, cancelGetPageBitmap, close and onPageBitmapReady change it
     * without a common lock.
     */
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    /**
     * Volatile so a close on one thread is seen by a render check on another without locking.
     */
    protected volatile boolean _opened = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath)
    {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    public synchronized void AddRef()
    {
        _refCount++;
    }

    /**
     * Returns the new count; for example, after two AddRef calls Release returns 1, then 0, and a
     * third call throws. At 0 the caller is expected to close the document.
     */
    public synchronized int Release()
    {
        if (_refCount <= 0)
        {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        _refCount--;

        return _refCount;
    }

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest);

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest);

    public abstract void cancelGetPageBitmap();

    /**
     * Null is ignored and a sink already in the list is not added twice, so each sink is notified
     * once per event.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            if (!_sinkList.contains(sink))
            {
                _sinkList.add(sink);
            }
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            if (_sinkList.contains(sink))
            {
                _sinkList.remove(sink);
            }
        }
    }

    /**
     * Always returns true and changes no state; MuPdfDocument sets _opened in its constructor
     * instead.
     */
    public boolean open()
    {
        return true;
    }

    public boolean isOpened()
    {
        return _opened;
    }

    public synchronized void close()
    {
        // Clears the pending flag as well, so a render interrupted by close does not block later
        // requests.
        _renderPending.set(false);
        _opened = false;
    }

    //////////////////////////////////////////////////////////
    //
    // Data accessors
    //
    //////////////////////////////////////////////////////////

    public String getFilePath()
    {
        return _filePath;
    }

    //////////////////////////////////////////////////////////
    //
    // Events
    //
    //////////////////////////////////////////////////////////

    public void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox)
    {
        // Cleared before sinks run, so a sink can start the next request from inside its callback.
        _renderPending.set(false);

        // Copy list to avoid ConcurrentModificationException
        List<IPdfDocumentAdviseSink> sinkList = null;
        synchronized (this)
        {
            // A snapshot taken under the lock lets sinks attach or detach during the callbacks,
            // which run outside the lock.
            sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        for (IPdfDocumentAdviseSink sink : sinkList)
        {
            sink.onPageBitmapReady(pageNum, status, bitmap, cropBox);
        }
    }
}
