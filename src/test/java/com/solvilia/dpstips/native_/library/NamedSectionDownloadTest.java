package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rule: a section that only the download's manifest names (the server puts the "web" article of the free
 * folio in a section "extras") is queued by the running download and downloaded with the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class NamedSectionDownloadTest extends HostedTest
{
    private static final String SPRING = "com.solvilia.sample.spring";

    /**
     * Has the same name as HostedTest.startStandIn, so JUnit 4 runs this one in place of the
     * parent's, and this one calls the parent after editing the data.
     */
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        Path data = copyOfData();
        for (String version : new String[] { "free-spring", "free-spring.v2" })
        {
            Path folioXml = data.resolve("folios/" + version + "/Folio.xml");
            String xml = new String(Files.readAllBytes(folioXml), StandardCharsets.UTF_8);
            // The search text must match the served XML exactly; otherwise replace changes nothing
            // and the test fails on the missing section.
            Files.write(folioXml, xml.replace("<contentStack id=\"web\" orientation=\"always\" section=\"\">",
                    "<contentStack id=\"web\" orientation=\"always\" section=\"extras\">").getBytes(StandardCharsets.UTF_8));
        }
        HostedTest.startStandIn();
    }

    @Test
    public void sectionNamedByTheManifestIsDownloaded() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        screen.actionButton(SPRING).performClick();
        // Read right after the click, while the download still holds the folio.
        BaseFolioDownload<?> download = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
        Start.idleUntil(download::isDone, 30000);
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());

        Section extras = folio.getSections().get("extras");
        // When extras is missing, the message lists the section names the folio does have.
        assertTrue(folio.getSections().keySet().toString(), extras != null);
        assertTrue(extras.isInstalled());
        for (Article article : folio.getArticles())
        {
            assertTrue(article.getId(), article.isInstalled());
        }
        // The article's section is the one that only the manifest named.
        assertEquals("extras", article(folio, "web").getSection().getName());
        // The server's request log shows the web part was actually fetched, not only marked
        // installed.
        assertTrue(StandInServer.partRequests().contains("web"));
    }

    /**
     * Finds an article by id or fails the test.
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
}
