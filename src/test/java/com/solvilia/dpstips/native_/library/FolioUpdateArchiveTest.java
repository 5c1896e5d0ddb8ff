package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioUpdate;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Version 1 of the free folio downloaded from its cover; the server then publishes version 2, the library
 * is synced on coming back to its screen, and the cover's Update action installs the new version (the changed article is
 * replaced, the others kept); the cover's Archive action then takes the folio back to downloadable.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioUpdateArchiveTest extends HostedTest
{
    /**
     * Product id of the free sample folio used throughout.
     */
    private static final String SPRING = "com.solvilia.sample.spring";

    @BeforeClass
    public static void publish() throws Exception
    {
        // Runs once before the test, so the first download installs version 1.
        StandInServer.publishVersion(SPRING, 1);
    }

    @Test
    public void updateToNewerVersionThenArchive() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        screen.actionButton(SPRING).performClick();
        // Being installed is not enough: the download must also have released the folio before its
        // version is read.
        Start.idleUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30000);
        assertEquals(1, folio.getInstalledVersion());
        assertTrue(read(new File(article(folio, "cover").getRoot(), "Folio.xml")).contains("<title>Cover</title>"));
        File gallery = article(folio, "gallery").getRoot();
        // Recorded so the update can be shown to leave this unchanged article's files alone.
        long galleryStamp = new File(gallery, "Folio.xml").lastModified();

        StandInServer.publishVersion(SPRING, null);
        // leaving the library screen and coming back syncs it
        screen.controller.pause().stop().restart().start().resume();
        // The button reading Update is the sign that the sync saw version 2.
        Start.idleUntil(() -> "Update".equals(screen.actionButton(SPRING).getText().toString()), 20000);
        assertEquals(2, folio.getCurrentServerVersion());
        assertTrue(folio.canUpdate());

        // The operation is captured right after the click, because the folio drops its current
        // operation once that operation finishes. A holder the wait lambda can read is used.
        AtomicReference<Operation<?>> update = new AtomicReference<Operation<?>>();
        screen.actionButton(SPRING).performClick();
        update.set(folio.getCurrentStateChangingOperation());
        assertTrue(String.valueOf(update.get()), update.get() instanceof FolioUpdate);
        Start.idleUntil(() -> update.get().isDone(), 30000);
        // The failure's throwable becomes the message, so a failed update shows its cause.
        assertEquals(String.valueOf(update.get().getThrowable()), OperationState.COMPLETED, update.get().getState());
        assertEquals(2, folio.getInstalledVersion());
        assertFalse(folio.canUpdate());
        assertTrue(folio.isViewable());
        // The replaced cover's old part is gone from the folio and the database.
        assertEquals(4, folio.getArticles().size());
        // The parts map has one entry more than the article list; it stays at five only if the
        // cover's old part was removed rather than added to.
        assertEquals(5, folio.getPartsMap().size());
        // The database must also hold exactly one row per article for this folio, so the replaced
        // cover left no stale row.
        assertEquals(4, Article.getDao().queryForEq("folioId", folio).size());
        Article cover = article(folio, "cover");
        assertEquals(2, cover.getInstalledVersion());
        assertTrue(read(new File(cover.getRoot(), "Folio.xml")).contains("Cover (updated)"));
        // Equal timestamps mean the gallery manifest was not rewritten during the update.
        assertEquals("an unchanged article was downloaded again", galleryStamp,
                new File(article(folio, "gallery").getRoot(), "Folio.xml").lastModified());
        Start.idleUntil(() -> "View".equals(screen.actionButton(SPRING).getText().toString()), 5000);
        assertEquals("View", screen.actionButton(SPRING).getText().toString());

        // Archive: back to downloadable, files gone.
        File root = folio.getRoot();
        assertTrue(screen.archiveButton(SPRING).isShown());
        screen.archiveButton(SPRING).performClick();
        Operation<?> archive = folio.getCurrentStateChangingOperation();
        // The archive may already have finished when the operation is read, so null is accepted
        // too.
        assertTrue(String.valueOf(archive), archive == null || archive instanceof FolioArchive);
        Start.idleUntil(() -> !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 20000);
        assertFalse(folio.isViewable());
        // -1 is the installed version of a folio with nothing installed.
        assertEquals(-1, folio.getInstalledVersion());
        assertTrue(folio.canDownload());
        assertFalse(root.exists());
        Start.idleUntil(() -> "Download".equals(screen.actionButton(SPRING).getText().toString()), 5000);
        assertEquals("Download", screen.actionButton(SPRING).getText().toString());
    }

    /**
     * Linear search by id that fails the test instead of returning null.
     */
    private static Article article(Folio folio, String id)
    {
        for (Article article : folio.getArticles())
        {
            if (article.getId().equals(id))
            {
                return article;
            }
        }
        throw new AssertionError("no article " + id);
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
