package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvilia.dpstips.native_.model.Article;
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
 * The app ends while a download from the cover is under way; it restarts (a second process,
 * AfterRestart, on a copy of this one's database and the same files) and the cover's Download resumes the download,
 * which fetches only the parts still missing.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeAfterRestartTest extends HostedTest
{
    static final String SPRING = "com.solvilia.sample.spring";
    static final String DATABASE = "com.solvilia.dpstips.native.db";

    /**
     * Checks the in-memory state; gives false also when the folio has no cover article.
     */
    private static boolean coverArticleInstalled(Folio folio)
    {
        for (Article article : folio.getArticles())
        {
            if (article.getId().equals("cover"))
            {
                return article.isInstalled();
            }
        }
        return false;
    }

    /** What the database, which the next process gets, says of the cover article. */
    private static boolean coverArticleInstalledInDatabase()
    {
        // Opens the file read-only, so the check sees only what reached disk, which is what a new
        // process would find.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DATABASE).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("select isInstalled from article where id = ?", new String[] { "cover" }))
        {
            // False when no row matches as well as when the flag is zero.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
        finally
        {
            database.close();
        }
    }

    @Test
    public void downloadCutOffByTheAppsEndResumesFromItsCover() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        // These parts are held back, so cover is the only part that can complete.
        StandInServer.holdParts("features", "gallery", "web", "HTMLResources");
        screen.actionButton(SPRING).performClick();
        // More than one part request shows the download has moved past the cover to a held part.
        Start.idleUntil(() -> coverArticleInstalled(folio) && coverArticleInstalledInDatabase()
                && StandInServer.partRequests().size() > 1, 20000);
        assertTrue(coverArticleInstalled(folio));
        assertTrue(coverArticleInstalledInDatabase());
        assertFalse(folio.isInstalled());

        // The process ends here: its database goes to the next one.
        Context context = RuntimeEnvironment.getApplication();
        File snapshot = Files.createTempDirectory("restart").toFile();
        // Every file in the database directory is copied, not only the main file, so the snapshot
        // matches the state on disk.
        for (File file : context.getDatabasePath(DATABASE).getParentFile().listFiles())
        {
            Files.copy(file.toPath(), new File(snapshot, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Requests up to this index belong to this process; the child's start after it.
        int requestsBefore = StandInServer.partRequests().size();
        // ...and its download with it, before the next process fetches.
        assertTrue(folio.getCurrentStateChangingOperation().pause());
        StandInServer.holdParts(false);
        Start.idleUntil(() -> false, 1500);

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("--add-opens");
        command.add("java.base/java.io=ALL-UNNAMED");
        // Passes robolectric, maven and solvilia properties on, so the child runs with the same
        // settings as this JVM.
        for (String key : System.getProperties().stringPropertyNames())
        {
            if (key.startsWith("robolectric") || key.startsWith("maven") || key.startsWith("solvilia"))
            {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        // Tells AfterRestart where the copied database is.
        command.add("-D" + AfterRestart.SNAPSHOT + "=" + snapshot.getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(AfterRestart.class.getName());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        // Drains the child's merged output on its own thread, so a full pipe cannot stall the
        // child while this thread waits.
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
        // Gives the child two minutes; a timeout fails the test.
        assertTrue("the restarted app did not finish", process.waitFor(120, TimeUnit.SECONDS));
        reader.join(5000);
        // A non-zero exit means AfterRestart failed, and its output becomes the message.
        assertEquals(output.toString(), 0, process.exitValue());
        List<String> requests = StandInServer.partRequests();
        List<String> fetchedAfterRestart = requests.subList(requestsBefore, requests.size());
        // The cover was installed before the snapshot, so fetching it again would mean the resume
        // ignored the database.
        assertFalse(fetchedAfterRestart.toString(), fetchedAfterRestart.contains("cover"));
        assertTrue(fetchedAfterRestart.toString(), fetchedAfterRestart.contains("features"));
    }
}
