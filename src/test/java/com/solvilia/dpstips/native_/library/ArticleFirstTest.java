/*
 * Holds the server's answers for three named parts, starts the download from the cover, and waits
 * until the folio is viewable with at least four part requests logged. It records those requests
 * as the baseline and asks the running FolioDownload to prioritize the last article. Once a new
 * request is logged it releases the held parts, then checks that the first request after the
 * baseline is web, that web is never asked for again, and that all articles end up installed.
 */
package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While the folio downloads (viewable, its first articles done), the reader goes to its last article
 * (ArticleInfoView asks the download to prioritize it): that article is downloaded before the ones in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleFirstTest extends HostedTest
{
    private static final String SPRING = "com.solvilia.sample.spring";

    @Test
    public void tappedArticleComesFirst() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);

        // While these parts are held, the earlier requests can be answered but features, gallery
        // and web cannot; the check below expects features to have been requested and web not yet.
        StandInServer.holdParts("features", "gallery", "web");
        screen.actionButton(SPRING).performClick();
        // Four requests ensure earlier parts are already in flight when the priority is set, so
        // the order after it shows the effect.
        Start.idleUntil(() -> folio.isViewable() && StandInServer.partRequests().size() >= 4, 20000);
        assertTrue(folio.isViewable());
        List<String> before = StandInServer.partRequests();
        assertTrue(before.toString(), before.contains("features") && !before.contains("web"));

        Article web = folio.getArticles().get(folio.getArticles().size() - 1);
        assertEquals("web", web.getId());
        FolioDownload download = (FolioDownload) folio.getCurrentStateChangingOperation();
        assertTrue(download.prioritizeArticle(web));
        // Releasing only after a new request is logged means that request is made while the others
        // are still held.
        Start.idleUntil(() -> StandInServer.partRequests().size() > before.size(), 10000);
        StandInServer.holdParts(false);

        Start.idleUntil(() -> download.isDone(), 30000);
        assertEquals(OperationState.COMPLETED, download.getState());
        // Only the requests made after the baseline; for example, with four in the baseline, this
        // list starts at the fifth request.
        List<String> after = StandInServer.partRequests().subList(before.size(), StandInServer.partRequests().size());
        assertEquals(after.toString(), "web", after.get(0));
        for (Article article : folio.getArticles())
        {
            assertTrue(article.getId(), article.isInstalled());
        }
        assertFalse(after.subList(1, after.size()).contains("web"));
    }
}
