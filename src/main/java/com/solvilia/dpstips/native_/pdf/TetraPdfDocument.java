/*
 * Wraps one PDF file and renders its pages through a PageView created with the document. Page
 * requests are asynchronous only, and at most one may be pending at a time. The first request
 * opens the document in the PageView with that request, and later requests, after onOpened has
 * been called, fetch bitmaps from the already open document.
 */
package com.solvilia.dpstips.native_.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
	private final PageView _pageView;

	public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath)
	{
		super(pdfLib, filePath);

		_pageView = new PageView(this);
	}

	@Override
	public synchronized void close()
	{
		super.close();
		_pageView.closeDocument();
	}

	public void postToWorkerThread(Runnable runnable)
	{
		if(_pdfLibrary == null)
		{
			throw new IllegalStateException("_pdfLibrary is null");
		}
		
		((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnable);
	}

	@Override
	public void getPageBitmapAsync(PdfPageBitmapRequest request)
	{
		// A second request while _renderPending is still true throws, and the flag is not changed.
		if(!_renderPending.compareAndSet(false, true))
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");

		_pdfLibrary.onGetPageBitmap(this);

		synchronized(this)
		{
			// _opened stays false until onOpened is called, so every request before then goes
			// through openDocument.
			if(!_opened)
				_pageView.openDocument(request);
			else
				_pageView.getPageBitmap(request);
		}
	}

	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
	{
		//Synchronous rendering is not supported; always returns null.
		return null;
	}

	@Override
	public void cancelGetPageBitmap()
	{
		// getAndSet clears the flag and returns its old value, so the PageView is told to cancel
		// only when a render was pending, and repeated cancels do nothing.
		if(_renderPending.getAndSet(false))
			_pageView.cancelGetPageBitmap();
	}

	public void trimCache(ARDocViewManager arDocViewManager)
	{
		if(_pdfLibrary != null)
			((TetraPdfLibrary) _pdfLibrary).trimCache(arDocViewManager);
	}

	public void onOpened()
	{
		_opened = true;
	}

	public PageView getPageView()
	{
		return _pageView;
	}
}
