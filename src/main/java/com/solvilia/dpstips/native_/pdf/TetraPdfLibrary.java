/*
 * Loads the native reader library from the app's lib folder and, if that works, starts ARApp and a
 * viewer that owns a worker thread and a page cache. Documents are handed out reference-counted
 * and shared per path, and worker posts and cache trims are forwarded to the viewer.
 */
package com.solvilia.dpstips.native_.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
	/**
	 * Static, so it is shared by every instance, and each successfully initialized instance
	 * replaces it.
	 */
	private static ARViewer _arViewer = null;

	public TetraPdfLibrary(Context appContext)
	{
		super(appContext);

		String libPath = appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
		// When loading fails, _initialized stays false and newPdfDocument returns null for every
		// valid path.
		_initialized = JNIInitializer.ensureInit(libPath);

		if(_initialized)
		{
			ARApp.init(_appContext);
			_arViewer = new ARViewer(_appContext, this);
		}
		else
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
	}
	
	/* (non-Javadoc)
	 * @see com.solvilia.dpstips.native_.pdf.PdfLibrary#newPdfDocument(java.lang.String)
	 */
	@Override
	public synchronized PdfDocument newPdfDocument(String fullFilePath)
	{
		// Checked before _initialized, so a null or empty path throws even when the library failed
		// to load.
		if(fullFilePath == null || fullFilePath.isEmpty())
			throw new IllegalArgumentException("PDF filePath argument is invalid.");

		PdfDocument doc = null;
		if(_initialized)
		{
			ARApp.getBitmapPool().onNewPDFDocument();
			
			//Reuse an already open document for the same path.
			doc = _pdfDocMap.get(fullFilePath);
			if(doc == null)
			{
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", fullFilePath);

        		doc = new TetraPdfDocument(this, fullFilePath);
        		_pdfDocMap.put(fullFilePath, doc);
			}

			// Runs for both new and reused documents, so two calls with the same path return the
			// same object holding two references.
			doc.AddRef();
		}

		return doc;
	}
	
	/* (non-Javadoc)
	 * @see com.solvilia.dpstips.native_.pdf.PdfLibrary#postToWorkerThread(java.lang.Runnable)
	 */
	@Override
	public void postToWorkerThread(Runnable runnable)
	{
		// With no viewer the runnable is dropped and never runs.
		if(_arViewer != null)
			_arViewer.postToWorkerThread(runnable);
	}
	
	@Override
	public synchronized void releaseResources()
	{
		super.releaseResources();
		
		//When the library is asked to fully release resources we do these extra steps.
		trimCache(null);
		ARApp.getBitmapPool().releaseResource();
	}


	public synchronized void trimCache(ARDocViewManager arDocViewManager)
	{
		if(_arViewer != null)
			_arViewer.trimCache(arDocViewManager);
	}
}
