/*
 * Drives the folio reader through Robolectric and checks its navigation: vertical page swipes, the
 * table-of-contents drawer, the HUD's action-bar items, links and the saved reading positions. The
 * class setup first rewrites a copy of the sample data so the features article has three portrait
 * pages, then starts the hosted server. Each test opens the downloaded SPRING folio from its cover
 * and takes the current folio from the shared FolioViewModel. Tests act through Reader's tap,
 * swipe and frame helpers, then read the results back from the view tree, from the folio's scroll
 * positions and from AppGraph's NavigationController.
 */
package com.solvilia.dpstips.native_.folioview;

import static com.solvilia.dpstips.native_.folioview.Reader.SPRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ActionMenuItemView;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.toc.TocListItemView;
import com.solvilia.dpstips.native_.folioview.toc.TocListView;
import com.solvilia.dpstips.native_.folioview.view.FolioDrawerLayout;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.dpstips.native_.webview.DpsWebViewJavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Vertical page swipes, the table of contents, the HUD and its items, links and the back stack in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderNavigationTest extends HostedTest
{
    /**
     * Both fields are set again in setUp, so no test sees another test's reader or folio; _folio
     * is where focus indexes and per-article scroll positions are read.
     */
    private FolioActivity _reader;
    private Folio _folio;

    /** The stand-in serves a copy of the samples whose vertical features article has three portrait PDF pages. */
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // The edits below go to the copy returned by copyOfData, not to the sample files
        // themselves.
        Path data = copyOfData();
        // Both folio versions get the same change, so the features article has three pages
        // whichever version is served.
        for (String version : new String[] { "free-spring", "free-spring.v2" })
        {
            Path features = data.resolve("folios/" + version + "/features");
            Path pdf = features.resolve("pages/portrait.pdf");
            // The page is imported from a second document loaded from the same bytes, and both
            // stay open until the save ends, because the imported page is still read from "again"
            // when pages.save writes the file.
            try (PDDocument pages = Loader.loadPDF(Files.readAllBytes(pdf)); PDDocument again = Loader.loadPDF(Files.readAllBytes(pdf)))
            {
                // Index 1 is the second page, so the saved PDF has pages 0, 1, 1: the third page
                // repeats the second.
                pages.importPage(again.getPage(1));
                pages.save(pdf.toFile());
            }
            Path folioXml = features.resolve("Folio.xml");
            String xml = new String(Files.readAllBytes(folioXml), StandardCharsets.UTF_8);
            // The page count in Folio.xml must match the PDF; if the exact text pageCount="2" is
            // not in the file, replace changes nothing and the file is written unchanged.
            Files.write(folioXml, xml.replace("pageCount=\"2\"", "pageCount=\"3\"").getBytes(StandardCharsets.UTF_8));
        }
        // The server is started only after both folios are rewritten, so it serves the three-page
        // versions.
        HostedTest.startStandIn();
    }

    @Before
    public void setUp() throws Exception
    {
        // Opening from the cover makes every test start at article 0; a single swipeLeft then
        // gives focus 1.
        _reader = Reader.openFromCover(Reader.libraryWithDownloaded(SPRING), SPRING);
        // Read after the reader opens, so this is the folio the reader shows.
        _folio = AppGraph.get(FolioViewModel.class).getCurrentFolio();
    }

    private int focus()
    {
        // The folio-level scroll position's focus index is the index of the article on screen.
        return _folio.getScrollPosition().getFocusIndex();
    }

    private FolioDrawerLayout drawer()
    {
        // The first FolioDrawerLayout found under the decor view is taken as the reader's drawer.
        return (FolioDrawerLayout) Reader.find(_reader.getWindow().getDecorView(), FolioDrawerLayout.class).get(0);
    }

    private boolean drawerClosed()
    {
        // isDrawerOpen turns false as soon as closing begins, while isDrawerVisible stays true
        // until no part of the drawer shows, so waiting on both means the close animation has
        // finished.
        return !drawer().isDrawerOpen(Gravity.LEFT) && !drawer().isDrawerVisible(Gravity.LEFT);
    }

    /** The HUD's item as the action bar shows it, null when it is not shown. */
    private View hudItem(int id)
    {
        for (View view : Reader.find(_reader.getWindow().getDecorView(), ActionMenuItemView.class))
        {
            // The MenuItem's own visibility is checked too, because an item's view can still be in
            // the tree and shown while its menu item is set invisible.
            if (view.getId() == id && view.isShown() && ((ActionMenuItemView) view).getItemData().isVisible())
            {
                return view;
            }
        }
        return null;
    }

    /** A tap on the page where no overlay is (and off the drawer's edge zone) shows the HUD. */
    private void showHud()
    {
        Reader.tap(_reader, 100, 430);
        assertTrue("a tap shows the HUD", _reader.getActionBar().isShowing());
    }

    @Test
    public void theTocDrawerListsTheArticlesWithThumbnailsAndATapJumpsThere()
    {
        // the menu key opens the table of contents
        _reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The drawer opens with an animation, so frames run until it reports open; the assertion
        // after the wait is what fails the test if it never does.
        Reader.frames(_reader, () -> drawer().isDrawerOpen(Gravity.LEFT), 2000);
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));

        TocListView toc = (TocListView) _reader.findViewById(R.id.toc_list);
        List<View> rows = Reader.find(toc, TocListItemView.class);
        // One row per article, in the folio's article order, which the loop below relies on when
        // it compares titles by index.
        assertEquals(_folio.getArticles().size(), rows.size());
        for (int i = 0; i < rows.size(); i++)
        {
            assertEquals(_folio.getArticles().get(i).getTitle(), Reader.text(rows.get(i), R.id.toc_item_title));
            ImageView thumbnail = (ImageView) rows.get(i).findViewById(R.id.toc_item_thumbnail);
            assertTrue("row " + i + " has its thumbnail", thumbnail.getDrawable() instanceof BitmapDrawable);
        }
        // a row bound again gives the pool back the thumbnail it replaces, so the next bind decodes into it
        ImageView thumbnail = (ImageView) rows.get(0).findViewById(R.id.toc_item_thumbnail);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The row is bound twice with its own view as convertView, so the assertion checks that
        // after the round trip the view shows the very same Bitmap object rather than a newly
        // allocated one.
        toc.getAdapter().getView(0, rows.get(0), toc);
        toc.getAdapter().getView(0, rows.get(0), toc);
        assertSame(shown, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertTrue(thumbnail.isShown());

        // performItemClick goes through the list's item click listener exactly as a tap on row 2
        // would.
        toc.performItemClick(rows.get(2), 2, toc.getItemIdAtPosition(2));
        Reader.frames(_reader, this::drawerClosed, 2000);
        assertEquals(2, focus());
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        // the screen shows that article: the folio's scroller stands at its left edge
        View folioScroller = Reader.find(_reader.findViewById(R.id.folio_view), ScrollView2D.class).get(0);
        // Focus alone does not show the article was scrolled into view, so the horizontal
        // scroller's scrollX is compared with article 2's left edge.
        assertEquals(Reader.article(_reader, 2).getLeft(), folioScroller.getScrollX());
    }

    @Test
    public void swipingUpAndDownAVerticalArticleKeepsThePageOnScreenAsTheCurrentPage()
    {
        Reader.swipeLeft(_reader);
        assertEquals(1, focus());
        ScrollView2D pages = Reader.pages(_reader, 1);
        Article features = _folio.getArticles().get(1);
        // Expected page index after each swipe: two upward swipes go from page 0 to 1 to 2, two
        // downward swipes come back through 1 to 0.
        int[] pageAfterSwipe = { 1, 2, 1, 0 };
        for (int i = 0; i < pageAfterSwipe.length; i++)
        {
            if (i < 2)
            {
                // The finger moves up the screen, from y 400 to y 100, which moves the content to
                // the next page down.
                Reader.swipe(_reader, 160, 400, 160, 100);
            }
            else
            {
                Reader.swipe(_reader, 160, 100, 160, 400);
            }
            // The page on screen is scrollY over the page height, rounded: with pages h pixels
            // high, a scrollY of 2h gives page 2, and rounding tolerates a few pixels left from
            // the settle.
            int onScreen = Math.round(pages.getScrollY() / (float) pages.getHeight());
            assertEquals(pageAfterSwipe[i], onScreen);
            ScrollPosition saved = features.getScrollPosition();
            // Focus, first and last index all equal the page on screen, so exactly one page is
            // fully on screen when the position is saved.
            assertEquals("swipe " + i, onScreen, saved.getFocusIndex());
            assertEquals("swipe " + i, onScreen, saved.getFirstIndex());
            assertEquals("swipe " + i, onScreen, saved.getLastIndex());
        }
    }

    @Test
    public void aTapTogglesTheHudWhoseBackTocAndUpItemsWork()
    {
        showHud();
        assertEquals("Solvilia Tips", _reader.getActionBar().getTitle());
        // No reading position has been saved yet, so the Back item is not shown at all.
        assertNull("nothing to go back to yet", hudItem(R.id.menu_item_back));
        // The same tap a second time hides the HUD again.
        Reader.tap(_reader, 100, 430);
        assertFalse(_reader.getActionBar().isShowing());

        // a turn to the next article saves a reading position: Back appears and returns there
        Reader.swipeLeft(_reader);
        showHud();
        View back = hudItem(R.id.menu_item_back);
        assertNotNull(back);
        assertTrue(back.performClick());
        // The condition is never true, so run goes on for the whole 300 given, leaving time for
        // the navigation to finish.
        Reader.run(() -> false, 300);
        assertEquals(0, focus());
        // Going back uses up the saved position, so Back disappears again.
        assertNull(hudItem(R.id.menu_item_back));

        // the HUD stays up after Back; its Contents opens the drawer and hides the HUD
        assertTrue(_reader.getActionBar().isShowing());
        assertTrue(hudItem(R.id.menu_item_table_of_contents).performClick());
        Reader.frames(_reader, () -> drawer().isDrawerOpen(Gravity.LEFT), 2000);
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        // Opening Contents hides the HUD, so the drawer is not covered by the action bar.
        assertFalse(_reader.getActionBar().isShowing());
        drawer().closeDrawers();
        Reader.frames(_reader, this::drawerClosed, 2000);

        // Up goes to the library
        showHud();
        // the action bar's home area (the up arrow and title) takes the click
        View up = _reader.getWindow().getDecorView().findViewById(android.R.id.home);
        // The home view may not take clicks itself, so the loop climbs its parents to the first
        // clickable one.
        while (!up.isClickable())
        {
            up = (View) up.getParent();
        }
        assertTrue(up.performClick());
        Intent library = shadowOf(_reader).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is required so the library already in the stack is brought back
        // rather than a second one started.
        assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void navtoAndGotoLinksMoveTheReaderAndTheBackStackAsTheNavigationControllerSays()
    {
        NavigationController navigation = AppGraph.get(NavigationController.class);
        // the cover's "Read features" hyperlink is navto://features
        Reader.tap(_reader, 160, 366);
        assertEquals(1, focus());
        // A navto jump saves the position it leaves, so going back is possible.
        assertTrue(navigation.canGoToPreviousReadingPosition());

        // on to the web article through the three gallery pages
        for (int i = 0; i < 4; i++)
        {
            Reader.swipeLeft(_reader);
        }
        assertEquals(3, focus());
        HtmlAssetView page = (HtmlAssetView) Reader.find(Reader.article(_reader, 3), HtmlAssetView.class).get(0);
        // The web page's links reach the app through the JavaScript interface registered under
        // this name, so calling it directly acts as a link tap on the page.
        DpsWebViewJavascriptInterface links = (DpsWebViewJavascriptInterface) shadowOf(page)
                .getJavascriptInterface("_adobedps_native_overlay");

        // the page's goto://FolioNavigation/lastview goes back to the last reading position: gallery's last page
        links.openInNewWindow("goto://FolioNavigation/lastview");
        Reader.run(() -> false, 300);
        assertEquals(2, focus());
        // The gallery comes back on its last page, index 2: its saved pixel offset is 2 * 768.
        assertEquals(2 * 768, _folio.getArticles().get(2).getScrollPosition().getPixelOffset());

        Reader.swipeLeft(_reader);
        assertEquals(3, focus());
        // goto://ApplicationViewState/library opens the library; the page's navto://cover link jumps to the cover
        links.openInNewWindow("goto://ApplicationViewState/library");
        Reader.run(() -> false, 300);
        // The library link starts LibraryActivity while the reader stays on article 3.
        assertEquals(LibraryActivity.class.getName(), shadowOf(_reader).getNextStartedActivity().getComponent().getClassName());
        links.openInNewWindow("navto://cover");
        Reader.run(() -> false, 300);
        assertEquals(0, focus());
        // The navto jump to the cover saved article 3 as the reading position, which
        // goToLastSavedPosition returns to.
        navigation.goToLastSavedPosition();
        Reader.run(() -> false, 300);
        assertEquals(3, focus());
    }
}
