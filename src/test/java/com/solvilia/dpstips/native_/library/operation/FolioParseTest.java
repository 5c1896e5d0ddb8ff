/*
 * Reads three sample folio folders, parses each with a FolioParse started at article 0, and checks
 * that every article ends up with a loaded manifest and with portrait and landscape tiles whose
 * content is an existing absolute file. One sorted set gathers overlay class names across all
 * three samples, so each expected overlay kind needs to appear in only one of them. Afterwards
 * free-spring is parsed again to check specific asset types and PDF page numbers. Finally,
 * buildPrioritizedArticleList is checked on its own for both bindings.
 */
package com.solvilia.dpstips.native_.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.AppGraph;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every sample folio of stubs/data/folios reads through FolioParse and ArticleParse, as FolioActivity runs
 * them for a folio folder, into articles with pages and overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioParseTest
{
    @Test
    public void sampleFoliosParseIntoArticlesWithPagesAndOverlays() throws Exception
    {
        OperationFactory operations = AppGraph.get(OperationFactory.class);
        // A TreeSet keeps the names sorted, so the failure message below lists the kinds found in
        // a stable order. It is declared outside the folio loop so it collects kinds from all
        // samples.
        Set<String> overlayKinds = new TreeSet<String>();
        for (String name : new String[] { "free-spring", "free-spring.v2", "paid-summer" })
        {
            Folio folio = AppGraph.readFolioDir(new File("stubs/data/folios", name));
            // At least two articles, so each parse has more than its starting article to work
            // through.
            assertTrue(name, folio.getArticles().size() >= 2);

            FolioParse parse = operations.createFolioParse(folio, 0);
            // run() is called directly on the test thread, so the throwable and state read next
            // are already final.
            parse.run();
            // The throwable goes into the message, so a failure shows the parse error rather than
            // a bare expected-null.
            assertNull(name + ": " + parse.getThrowable(), parse.getThrowable());
            assertEquals(OperationState.COMPLETED, parse.getState());

            for (Article article : folio.getArticles())
            {
                // A label of folio name and article id, so each assertion names the article that
                // failed.
                String what = name + "/" + article.getId();
                assertTrue(what, article.isArticleManifestLoaded());
                assertTrue(what, article.getPortraitTiles().size() > 0);
                assertTrue(what, article.getLandscapeTiles().size() > 0);
                // Both orientations are checked in one pass; concat builds a new list, so the
                // article's own tile lists are left as they are.
                for (Tile tile : concat(article.getPortraitTiles(), article.getLandscapeTiles()))
                {
                    assertFileUri(what, tile.content);
                    for (Overlay overlay : tile.overlays)
                    {
                        // Simple class names are stored because the expected kinds below are plain
                        // strings.
                        overlayKinds.add(overlay.getClass().getSimpleName());
                    }
                }
            }
        }
        // Together the samples carry a raster, a PDF (one asset per page, from 1) and an HTML page ...
        Folio spring = AppGraph.readFolioDir(new File("stubs/data/folios/free-spring"));
        // This folio object is read again from disk, so it is parsed again before its tiles are
        // inspected.
        operations.createFolioParse(spring, 0).run();
        Article features = article(spring, "features");
        // The first two portrait tiles of "features" are PDF pages 1 and 2, so page numbers count
        // from 1, not 0.
        assertEquals(1, ((PdfAsset) features.getPortraitTiles().get(0).content).pageIndex);
        assertEquals(2, ((PdfAsset) features.getPortraitTiles().get(1).content).pageIndex);
        // The concrete asset classes are compared by simple name because they are not imported
        // here.
        assertEquals("RasterAsset", article(spring, "cover").getPortraitTiles().get(0).content.getClass().getSimpleName());
        assertEquals("HtmlAsset", article(spring, "web").getPortraitTiles().get(0).content.getClass().getSimpleName());
        // ... and every overlay kind OverlayFactory builds a view for.
        for (String kind : new String[] { "ImageOverlay", "HyperlinkOverlay", "ButtonOverlay", "WebviewOverlay",
                "AudioOverlay", "VideoOverlay", "ImagePanOverlay", "MultiStateOverlay", "ScrollableFrameOverlay",
                "ImageSequenceOverlay" })
        {
            assertTrue(kind + " missing from " + overlayKinds, overlayKinds.contains(kind));
        }
        // The parse queue starts at the reader's article and goes on nearest first, on either binding.
        for (boolean rightBinding : new boolean[] { false, true })
        {
            // With start index 0 there are no articles before the start, so nearest-first gives 0,
            // 1, 2, 3 for either binding. The same expected list therefore holds for both.
            java.util.Queue<Article> queue = FolioParse.buildPrioritizedArticleList(spring.getArticles(), 0, rightBinding);
            java.util.List<Integer> order = new java.util.ArrayList<Integer>();
            while (!queue.isEmpty())
            {
                // indexOf turns each polled article back into its position in the folio; poll
                // empties the queue, which ends the loop.
                order.add(spring.getArticles().indexOf(queue.poll()));
            }
            // Equality with exactly four entries also shows that the queue held every article of
            // free-spring once and no duplicates.
            assertEquals("right binding " + rightBinding, java.util.Arrays.asList(0, 1, 2, 3), order);
        }
    }

    private static java.util.List<Tile> concat(java.util.List<Tile> a, java.util.List<Tile> b)
    {
        // The copy of a receives b's tiles, so neither source list grows.
        java.util.List<Tile> all = new java.util.ArrayList<Tile>(a);
        all.addAll(b);
        return all;
    }

    private static Article article(Folio folio, String id)
    {
        for (Article article : folio.getArticles())
        {
            if (article.getId().equals(id))
            {
                return article;
            }
        }
        // A missing id fails the test with the id named, instead of a later NullPointerException
        // on the result.
        throw new AssertionError("no article " + id);
    }

    private static void assertFileUri(String what, Asset asset)
    {
        // The URI must use the file scheme, and its path must be absolute and present on disk
        // after parsing.
        assertEquals(what, "file", asset.uri.getScheme());
        assertTrue(what + " " + asset.uri, new File(asset.uri.getPath()).isAbsolute());
        assertTrue(what + " " + asset.uri, new File(asset.uri.getPath()).exists());
    }
}
