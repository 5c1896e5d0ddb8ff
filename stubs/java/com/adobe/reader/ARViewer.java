// STAND-IN, not the real thing: the Tetra PDF engine's viewer, which cannot be had here. It keeps the engine's one
// worker thread, on which PageView opens documents and draws pages (through Apache PDFBox).
package com.adobe.reader;

import android.content.Context;

import com.solvilia.dpstips.native_.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer {

    private final ExecutorService _worker;

    public ARViewer(Context context, TetraPdfLibrary pdfLibrary) {
        _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ARViewer worker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void postToWorkerThread(Runnable runnable) {
        _worker.execute(runnable);
    }

    /**
     * The stand-in keeps no page cache of its own; the page bitmaps it still holds go back to the
     * app's bitmap pool once the work already queued is done.
     */
    public void trimCache(ARDocViewManager docViewManager) {
        postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                ARBitmapPool pool = ARApp.getBitmapPool();
                if (pool != null) {
                    pool.clear();
                }
            }
        });
    }
}
