/*
 * Copies the first process's database files into the app's database directory before anything has
 * opened the database, then opens the library screen so the app starts from that copy. The test
 * keeps the restored operation object, checks that it is a paused download of an uninstalled
 * folio, taps the cover's action, and waits on that same object until it ends. It then checks that
 * every part is installed with a directory, and that the cover switches to View and Downloaded.
 */
package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.solvilia.dpstips.native_.R;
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
 * first process left, finds the folio's download restored paused, and the cover's Download resumes it to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterRestart
{
    /**
     * Name of the system property whose value is the directory holding the snapshot files; if the
     * property is unset, new File(null) throws a NullPointerException before any copy happens.
     */
    static final String SNAPSHOT = "solvilia.restart.snapshot";

    @Test
    public void restoredPausedDownloadResumes() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        File database = context.getDatabasePath(ResumeAfterRestartTest.DATABASE);
        // The copy must come first: once the app has opened or created its database, it would not
        // be reading the snapshot.
        assertFalse("the database was opened before the restart copy", database.exists());
        // In a fresh app data directory the databases folder may not exist yet, and Files.copy
        // fails when the target's parent is missing.
        database.getParentFile().mkdirs();
        for (File file : new File(System.getProperty(SNAPSHOT)).listFiles())
        {
            // Copies every file in the snapshot under its own name, so any companion files of the
            // database come along; without REPLACE_EXISTING the copy throws if a file is already
            // there.
            Files.copy(file.toPath(), new File(database.getParentFile(), file.getName()).toPath());
        }

        // Opening the screen is the first thing that reads the copied database.
        CoverScreen screen = CoverScreen.open(ResumeAfterRestartTest.SPRING);
        Folio folio = screen.folio(ResumeAfterRestartTest.SPRING);
        assertTrue(String.valueOf(folio.getCurrentStateChangingOperation()),
                folio.getCurrentStateChangingOperation() instanceof BaseFolioDownload);
        // The waits and state checks below watch this restored object, so a completed state shows
        // that the tap resumed it.
        BaseFolioDownload<?> download = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
        assertEquals(OperationState.PAUSED, download.getState());
        assertFalse(folio.isInstalled());

        // The cover offers Download again, and its tap resumes the stored download.
        Button action = screen.actionButton(ResumeAfterRestartTest.SPRING);
        assertTrue(action.isShown());
        assertEquals("Download", action.getText().toString());
        action.performClick();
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
        // The label changes only after completion is handled on the main thread, so the test waits
        // for it before asserting.
        Start.idleUntil(() -> "View".equals(action.getText().toString()), 5000);
        assertTrue(action.isShown());
        assertEquals("View", action.getText().toString());
        TextView state = (TextView) screen.cover(ResumeAfterRestartTest.SPRING).findViewById(R.id.cover_state);
        assertTrue(state.isShown());
        assertEquals("Downloaded", state.getText().toString());
    }
}
