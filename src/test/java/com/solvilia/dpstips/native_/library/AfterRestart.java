package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The second process of ResumeAfterRestartTest (run by it, not by the build): the app starts on the database the
 * first process left, finds the folio's download restored paused, resumes it, and it completes.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterRestart
{
    static final String SNAPSHOT = "solvilia.restart.snapshot";

    @Test
    public void restoredPausedDownloadResumes() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        File database = context.getDatabasePath(ResumeAfterRestartTest.DATABASE);
        assertFalse("the database was opened before the restart copy", database.exists());
        database.getParentFile().mkdirs();
        for (File file : new File(System.getProperty(SNAPSHOT)).listFiles())
        {
            Files.copy(file.toPath(), new File(database.getParentFile(), file.getName()).toPath());
        }

        CoverScreen screen = CoverScreen.open(ResumeAfterRestartTest.SPRING);
        Folio folio = screen.folio(ResumeAfterRestartTest.SPRING);
        assertTrue(String.valueOf(folio.getCurrentStateChangingOperation()),
                folio.getCurrentStateChangingOperation() instanceof BaseFolioDownload);
        BaseFolioDownload<?> download = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
        assertEquals(OperationState.PAUSED, download.getState());
        assertFalse(folio.isInstalled());

        // Resumed as the library's JS transaction or the reader's article view does.
        assertTrue(download.resume());
        Start.idleUntil(download::isDone, 30000);
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        for (FolioPart<?> part : folio.getPartsMap().values())
        {
            assertTrue(part.getId(), part.isInstalled());
            assertTrue(part.getId(), part.getRoot().isDirectory());
        }
        assertNotNull(folio.getRoot());
    }
}
