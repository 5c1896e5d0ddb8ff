/*
 * Checks the parsing rules of FolioXmlReader and the FolioParse operation on stub folio data. The
 * first test parses the right-bound paid folio through OperationFactory and compares its tiles
 * with a direct left-bound read. It also checks an overlay spanning a page edge. It then feeds
 * edited top-level XML to readTopLevelFolioXml and broken article manifests, placed in temporary
 * folio copies, to FolioParse. The second test adds a fractional autoStartDelay to an image
 * sequence and checks its stored value. Edits are made by string replacement on the stub files, so
 * they rely on that exact text being present.
 */
package com.solvilia.dpstips.native_.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.foliomodel.ImageSequenceOverlay;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioReaderException;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.dpstips.native_.utils.Version;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules: a right-bound horizontal article reverses its tiles and moves its overlays with their pages; a
 * too-old or malformed folio is refused with FolioReaderException, which FolioActivity (folio_dir) and ArticleParse
 * (through FolioParse) handle; a folio naming no target viewer gets the default one. An overlay's
 * autoStartDelay is in seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioFormatRulesTest extends HostedTest
{
    @Test
    public void bindingReversalAndRefusals() throws Exception
    {
        FolioXmlReader reader = AppGraph.get(FolioXmlReader.class);
        OperationFactory operations = AppGraph.get(OperationFactory.class);

        // Right binding: the first page read (p1, carrying the "stamp" image) is the last tile, at the right end.
        Folio summer = AppGraph.readFolioDir(new File("stubs/data/folios/paid-summer"));
        assertTrue(summer.isRightBinding());
        FolioParse parse = operations.createFolioParse(summer, 0);
        // run is called directly on the test thread, so the result can be read as soon as it
        // returns.
        parse.run();
        assertEquals(null, parse.getThrowable());
        List<Tile> rightBound = article(summer, "opening").getPortraitTiles();
        // Index 2 is the last of the tiles; p1 placed there with left 1536 shows that the order
        // was reversed.
        assertTrue(rightBound.get(2).content.uri.getPath().endsWith("pages/p1.png"));
        assertEquals(1536, rightBound.get(2).bounds.left);
        // The stamp overlay moved together with its page p1.
        assertEquals("stamp", rightBound.get(2).overlays.get(0).id);
        assertTrue(rightBound.get(0).content.uri.getPath().endsWith("pages/p3.png"));
        File opening = new File("stubs/data/folios/paid-summer/opening").getAbsoluteFile();
        // Read directly with false as the last argument, the same manifest gives p1 first, the
        // unreversed order used for comparison.
        List<Tile> leftBound = reader.readArticleFolioXml(new FileInputStream(new File(opening, "Folio.xml")), opening,
                false).portraitTiles;
        assertTrue(leftBound.get(0).content.uri.getPath().endsWith("pages/p1.png"));
        assertEquals("stamp", leftBound.get(0).overlays.get(0).id);

        // An overlay across a page edge goes on both pages.
        String spanning = read(new File(opening, "Folio.xml")).replace("x=\"500\" y=\"150\"", "x=\"700\" y=\"150\"");
        List<Tile> tiles = reader.readArticleFolioXml(stream(spanning), opening, false).portraitTiles;
        assertTrue(ids(tiles.get(0).overlays).contains("stamp") && ids(tiles.get(1).overlays).contains("stamp"));

        // A folio below MINIMUM_PARSEABLE_FORMAT_VERSION or broken XML: refused as FolioActivity expects.
        String top = read(new File("stubs/data/folios/free-spring/Folio.xml"));
        // 1.6.0 lies below the minimum parseable format, so the reader must refuse it.
        assertRefused(reader, top.replace("version=\"2.0.0\"", "version=\"1.6.0\""));
        // Cutting the file in half leaves unclosed XML.
        assertRefused(reader, top.substring(0, top.length() / 2));
        // Naming no target viewer gives the default one.
        Folio noViewer = reader.readTopLevelFolioXml(stream(top.replace(" targetViewer=\"30.0.0\"", "")), null);
        // compareTo returning 0 means the default target viewer is version 20.0.
        assertEquals(0, new Version(20, 0).compareTo(noViewer.getTargetViewerVersion()));

        // A malformed or too-old article manifest fails ArticleParse, and with it the FolioParse the viewer runs.
        for (String broken : new String[] { "<folio id=\"cover\" version=\"2.0.0\"><contentStacks>", null })
        {
            // Each case works on a fresh temporary copy, so the stub data stays unchanged.
            File copy = Files.createTempDirectory("folio").toFile();
            copyTree(new File("stubs/data/folios/free-spring"), copy);
            File manifest = new File(copy, "cover/Folio.xml");
            String text = broken != null ? broken : read(manifest).replace("version=\"2.0.0\"", "version=\"1.0\"");
            Files.write(manifest.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Folio folio = AppGraph.readFolioDir(copy);
            FolioParse failing = operations.createFolioParse(folio, 0);
            failing.run();
            assertTrue(String.valueOf(failing.getThrowable()), failing.getThrowable() instanceof FolioReaderException);
            assertEquals(OperationState.FAILED, failing.getState());
            // A failed manifest leaves the cover article marked as not loaded.
            assertFalse(article(folio, "cover").isArticleManifestLoaded());
        }
    }

    @Test
    public void autoStartDelayIsInSecondsAndMayBeFractional() throws Exception
    {
        FolioXmlReader reader = AppGraph.get(FolioXmlReader.class);
        File gallery = new File("stubs/data/folios/free-spring/gallery").getAbsoluteFile();
        // Inserted right after framesPerSecond so it lands inside the image sequence's element.
        String xml = read(new File(gallery, "Folio.xml")).replace("<framesPerSecond>8</framesPerSecond>",
                "<framesPerSecond>8</framesPerSecond><autoStartDelay>0.5</autoStartDelay>");
        for (Tile tile : reader.readArticleFolioXml(stream(xml), gallery, false).portraitTiles)
        {
            for (Overlay overlay : tile.overlays)
            {
                if (overlay.id.equals("spin"))
                {
                    // 0.5 seconds is stored as 500, in milliseconds.
                    assertEquals(500, ((ImageSequenceOverlay) overlay).autoStartDelay);
                    // Stops at the first overlay named spin; the throw below runs only when none
                    // is found.
                    return;
                }
            }
        }
        throw new AssertionError("no image sequence");
    }

    /**
     * Passes only on FolioReaderException; any other exception escapes and fails the test.
     */
    private static void assertRefused(FolioXmlReader reader, String xml)
    {
        try
        {
            reader.readTopLevelFolioXml(stream(xml), null);
            throw new AssertionError("accepted: " + xml.substring(0, 120));
        }
        catch (FolioReaderException expected)
        {
        }
    }

    private static java.util.Set<String> ids(List<Overlay> overlays)
    {
        java.util.Set<String> ids = new java.util.HashSet<String>();
        for (Overlay overlay : overlays)
        {
            ids.add(overlay.id);
        }
        return ids;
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
        throw new AssertionError("no article " + id);
    }

    private static ByteArrayInputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Recursive copy; Files.copy refuses existing targets, which never exist in a fresh temporary
     * directory.
     */
    private static void copyTree(File from, File to) throws Exception
    {
        to.mkdirs();
        for (File file : from.listFiles())
        {
            File target = new File(to, file.getName());
            if (file.isDirectory())
            {
                copyTree(file, target);
            }
            else
            {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }
}
