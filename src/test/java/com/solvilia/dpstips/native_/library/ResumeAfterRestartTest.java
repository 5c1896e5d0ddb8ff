package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 9: a download paused from the cover is stored; the app restarts (a second process, AfterRestart, on a copy
 * of this one's database) and the download, restored paused, resumes there and completes.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeAfterRestartTest extends HostedTest
{
    static final String SPRING = "com.solvilia.sample.spring";
    static final String DATABASE = "com.solvilia.dpstips.native.db";

    @Test
    public void pausedDownloadResumesAfterRestart() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        StandInServer.holdParts(true);
        screen.actionButton(SPRING).performClick();
        Start.idleUntil(() -> !StandInServer.partRequests().isEmpty(), 20000);
        BaseFolioDownload<?> download = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
        assertTrue(download.pause());
        StandInServer.holdParts(false);
        Start.idleUntil(() -> false, 1500);
        FolioDownload.getDao().clearObjectCache();
        FolioDownload stored = FolioDownload.getDao().queryForId(download.getId());
        assertNotNull("the paused download was not stored", stored);
        assertEquals(OperationState.PAUSED, stored.getState());

        // The process ends here: its database goes to the next one.
        Context context = RuntimeEnvironment.getApplication();
        File snapshot = Files.createTempDirectory("restart").toFile();
        for (File file : context.getDatabasePath(DATABASE).getParentFile().listFiles())
        {
            Files.copy(file.toPath(), new File(snapshot, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("--add-opens");
        command.add("java.base/java.io=ALL-UNNAMED");
        for (String key : System.getProperties().stringPropertyNames())
        {
            if (key.startsWith("robolectric") || key.startsWith("maven") || key.startsWith("solvilia"))
            {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        command.add("-D" + AfterRestart.SNAPSHOT + "=" + snapshot.getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(AfterRestart.class.getName());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        Thread reader = new Thread(() -> {
            try
            {
                output.append(new String(process.getInputStream().readAllBytes()));
            }
            catch (java.io.IOException e)
            {
                output.append(e);
            }
        });
        reader.start();
        assertTrue("the restarted app did not finish", process.waitFor(120, TimeUnit.SECONDS));
        reader.join(5000);
        assertEquals(output.toString(), 0, process.exitValue());
    }
}
