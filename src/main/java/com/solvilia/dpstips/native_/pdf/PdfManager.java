/*
 * Singleton that picks the PDF library backend from PdfUtils.enableMuPDF and builds a prioritized
 * task scheduler over the injected background executor. Each backend is created lazily in its own
 * holder class on first request.
 */
package com.solvilia.dpstips.native_.pdf;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.utils.PdfUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager
{
    @Inject
    BackgroundExecutor _backgroundExecutor;

    PrioritizedTaskScheduler<Integer> _taskScheduler;

    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor)
    {
        // Built here from the constructor argument: a field initializer would run before field
        // injection and give the scheduler a null executor.
        _backgroundExecutor = backgroundExecutor;
        // The scheduler is built from the argument because _backgroundExecutor is only injected
        // into the field after the constructor returns.
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    public PdfLibrary getPdfLibrary()
    {
        // The flag is read on every call; if it changes, both holders can end up created, and each
        // library constructor resets the shared static PdfLibrary state.
        return (PdfUtils.enableMuPDF) ? MuPdfLibraryHolder.muPdfLibraryInstance :
                                        TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    /**
     * Holder idiom: class initialization builds the instance once, on first access, and the JVM
     * makes that initialization thread-safe.
     */
    private static class MuPdfLibraryHolder
    {
        public static final MuPdfLibrary muPdfLibraryInstance =
            new MuPdfLibrary(MainApplication.getAppContext());
    }

    private static class TetraPdfLibraryHolder
    {
        public static final TetraPdfLibrary tetraPdfLibraryInstance =
            new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
