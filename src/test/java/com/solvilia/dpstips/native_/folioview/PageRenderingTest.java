/*
 * Robolectric tests that open the downloaded sample folio from its cover through the shared Reader
 * helpers, move through it by swipes, taps, menu keys and navto links, then read the result off
 * the views. Each page tile is a CrossfadeView whose child 0 is the thumbnail, child 1 the full
 * page and child 2 the sharper zoomed layer; the tests check which layers are visible and draw
 * them to bitmaps to check colours and inked pixel counts. One test clears the static
 * PdfUtils.enableMuPDF flag through the library menu, so tearDown sets it back for later tests.
 */
package com.solvilia.dpstips.native_.folioview;

import static com.solvilia.dpstips.native_.folioview.Reader.SPRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.AssetView;
import com.solvilia.dpstips.native_.content.CrossfadeView;
import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.toc.TocListItemView;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.dpstips.native_.utils.PdfUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Raster, PDF (both renderers) and HTML pages and the TOC thumbnails reach the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageRenderingTest extends HostedTest
{
    @After
    public void tearDown() throws Exception
    {
        // The flag is static and outlives a test, so it is reset here even when the Tetra test
        // fails before finishing.
        PdfUtils.enableMuPDF = true;
    }

    /** The page views of an article's tile at the given top edge: background, foreground, viewport. */
    private static CrossfadeView tile(FolioActivity reader, int article, int top)
    {
        // Tiles of an article are stacked vertically, so top 0 picks its first page and a top
        // equal to one tile height picks the second.
        for (View view : Reader.find(Reader.article(reader, article), CrossfadeView.class))
        {
            if (view.getTop() == top)
            {
                return (CrossfadeView) view;
            }
        }
        // Failing here names the article and offset, rather than handing a null to the caller's
        // checks.
        throw new AssertionError("no tile at " + top + " in article " + article);
    }

    private static boolean shown(CrossfadeView tile, int layer)
    {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return tile.getChildAt(layer).getVisibility() == View.VISIBLE;
    }

    private static boolean bluish(int color)
    {
        // Green is left unchecked; only a strong blue with little red passes.
        return Color.blue(color) > 150 && Color.red(color) < 100;
    }

    /** The bitmap an AssetView draws (the view keeps it to itself). */
    private static Bitmap drawn(View assetView) throws Exception
    {
        // Drawing first lets the view fill its canvas bitmap; the private field is then read by
        // reflection, and getDeclaredField throws if the field is renamed.
        Reader.draw(assetView);
        Field field = AssetView.class.getDeclaredField("_canvasBitmap");
        field.setAccessible(true);
        return ((RefCountedBitmap) field.get(assetView)).getBitmap();
    }

    /**
     * Records, from the moment each page view of the reader is placed, when its thumbnail and its full page become
     * visible or hidden.
     */
    private static void watchTiles(ViewGroup group, Map<View, List<String>> events)
    {
        // CrossfadeViews are recorded; a ScrollView2D is entered through its content view; any
        // other ViewGroup is walked further, so tiles added at any depth get watched.
        ViewGroup.OnHierarchyChangeListener watcher = new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View child)
            {
                if (child instanceof CrossfadeView)
                {
                    // a tile placed before its article reached the screen is recorded as it stands
                    CrossfadeView tile = (CrossfadeView) child;
                    record(tile, 0, "thumbnail", events);
                    record(tile, 1, "page", events);
                }
                else if (child instanceof ScrollView2D)
                {
                    watchTiles(((ScrollView2D) child).getContentView(), events);
                }
                else if (child instanceof ViewGroup)
                {
                    watchTiles((ViewGroup) child, events);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child)
            {
            }
        };
        // This replaces any hierarchy listener the group already had.
        group.setOnHierarchyChangeListener(watcher);
        for (int i = 0; i < group.getChildCount(); i++)
        {
            // Children present before the listener was set are replayed so they are watched too.
            watcher.onChildViewAdded(group, group.getChildAt(i));
        }
    }

    private static void record(CrossfadeView tile, int layer, String name, Map<View, List<String>> events)
    {
        // Both layers of a tile append to one shared list, so a tile's list mixes thumbnail and
        // page events in the order they happen.
        final List<String> tileEvents = events.computeIfAbsent(tile, key -> new ArrayList<String>());
        if (tile.getChildAt(layer).getVisibility() == View.VISIBLE)
        {
            // A layer already visible when placed gets its "shown" event now, since the signal
            // below only reports later changes.
            tileEvents.add(name + " shown");
        }
        ((IContent) tile.getChildAt(layer)).getLifecycleDelegate().getChangingVisibilitySignal()
                .add(visibility -> tileEvents.add(name + (visibility == View.VISIBLE ? " shown" : " hidden")));
    }

    @Test
    public void aRasterPageShowsItsThumbnailFirstThenTheFullPage() throws Exception
    {
        // Views are keyed by identity, not by equals.
        final Map<View, List<String>> events = new IdentityHashMap<View, List<String>>();
        // The hook runs after onCreate and before layout, so the cover's tile is watched from the
        // moment it is placed.
        FolioActivity reader = Reader.openFromCover(Reader.libraryWithDownloaded(SPRING), SPRING,
                created -> watchTiles((ViewGroup) created.findViewById(R.id.folio_view), events));

        CrossfadeView cover = tile(reader, 0, 0);
        // Waits up to five seconds for the page layer to be up and the thumbnail down.
        Reader.run(() -> shown(cover, 1) && !shown(cover, 0), 5000);
        // the thumbnail comes first; the page's swap with it has no set order (the crossfade has no duration)
        assertEquals("thumbnail shown", events.get(cover).get(0));
        // containsAll, because these two events can come in either order.
        assertTrue(events.get(cover).containsAll(Arrays.asList("page shown", "thumbnail hidden")));
        // the full page image (768 wide) and its small thumbnail are what the two layers drew
        assertEquals(768, drawn(cover.getChildAt(1)).getWidth());
        // The thumbnail's bitmap must be under 384 pixels wide, half the page's 768.
        assertTrue(drawn(cover.getChildAt(0)).getWidth() < 768 / 2);
        assertTrue(Reader.inked(Reader.draw(cover.getChildAt(1))) > 10000);
    }

    @Test
    public void aPdfPageShowsItsContentAndZoomingInBringsTheSharperLayer() throws Exception
    {
        FolioActivity reader = Reader.openFromCover(Reader.libraryWithDownloaded(SPRING), SPRING);
        // One swipe left moves from the cover to article 1, whose pages are PDF.
        Reader.swipeLeft(reader);
        CrossfadeView page = tile(reader, 1, 0);
        Reader.run(() -> shown(page, 1), 5000);
        Bitmap content = Reader.draw(page.getChildAt(1));
        // the PDF's blue title band and its text are drawn on a white page
        assertTrue(Integer.toHexString(content.getPixel(20, 30)), bluish(content.getPixel(20, 30)));
        assertEquals(Color.WHITE, content.getPixel(160, 250));
        assertTrue(Reader.inked(content) > 5000);
        // Before zooming only the full-page layer draws this page.
        assertFalse("no sharper layer at the fit-to-screen scale", shown(page, 2));

        // A double tap zooms in; the sharper layer should appear within five seconds.
        Reader.doubleTap(reader, 160, 150);
        Reader.run(() -> shown(page, 2), 5000);
        assertTrue(shown(page, 2));
        // Zooming doubles the tile: a page drawn W wide before the tap is now 2W wide.
        assertEquals(2 * content.getWidth(), page.getWidth());
        // the sharper layer holds the visible part of the page at screen resolution: one bitmap pixel per screen
        // pixel, where the full-page layer has one for every two
        Bitmap sharp = drawn(page.getChildAt(2));
        // The sharp layer's bitmap is 320 wide, while the full-page layer's bitmap stays at half
        // the zoomed tile's width.
        assertEquals(320, sharp.getWidth());
        assertEquals(page.getWidth() / 2, drawn(page.getChildAt(1)).getWidth());
        assertTrue(Reader.inked(Reader.draw(page.getChildAt(2))) > 300);
    }

    @Test
    public void anHtmlPageLoadsWhenNearAndUnloadsWhenFar() throws Exception
    {
        FolioActivity reader = Reader.openFromCover(Reader.libraryWithDownloaded(SPRING), SPRING);
        // through features and the gallery's three pages: from its last page, the web article is near
        for (int i = 0; i < 4; i++)
        {
            // The swipes pass features and the gallery's pages, ending on the gallery, whose
            // neighbour is the web article.
            Reader.swipeLeft(reader);
        }
        assertEquals(2, AppGraph.get(FolioViewModel.class).getCurrentFolio().getScrollPosition().getFocusIndex());
        HtmlAssetView web = (HtmlAssetView) Reader.find(Reader.article(reader, 3), HtmlAssetView.class).get(0);
        // Waits up to three seconds for the HTML view to become visible.
        Reader.run(() -> web.getVisibility() == View.VISIBLE, 3000);
        assertEquals(IContentLifecycle.LifecycleState.NEAR, web.getLifecycleDelegate().getLifecycleState());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/web/html/portrait.html"));

        // back at the cover (its link) it is far away: unloaded and hidden
        AppGraph.get(NavigationController.class).handleNavToUri(Uri.parse("navto://cover"));
        Reader.run(() -> "about:blank".equals(shadowOf(web).getLastLoadedUrl()), 3000);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertNotEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void theTocShowsEachArticlesThumbnail() throws Exception
    {
        FolioActivity reader = Reader.openFromCover(Reader.libraryWithDownloaded(SPRING), SPRING);
        Folio folio = AppGraph.get(FolioViewModel.class).getCurrentFolio();
        // The menu key opens the TOC; frames draws each pass so the drawer's slide-in advances for
        // the full 500 ms.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Reader.frames(reader, () -> false, 500);

        // One TocListItemView row per article, in article order.
        List<View> rows = Reader.find(reader.findViewById(R.id.toc_list), TocListItemView.class);
        assertEquals(folio.getArticles().size(), rows.size());
        List<Integer> borders = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++)
        {
            Article article = folio.getArticles().get(i);
            Bitmap toc = BitmapFactory.decodeFile(article.getTocThumbnail().getPath());
            Bitmap shown = Reader.draw(rows.get(i).findViewById(R.id.toc_item_thumbnail));
            // each thumbnail is drawn with its own frame colour (at the left edge, half way down; scaled, so near)
            int expected = toc.getPixel(0, toc.getHeight() / 2);
            // The sample at the left edge, half way down, tolerates scaling by allowing 40 per
            // channel.
            int actual = shown.getPixel(0, shown.getHeight() / 2);
            assertTrue(article.getId() + " " + Integer.toHexString(expected) + " " + Integer.toHexString(actual),
                    Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                            && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
            borders.add(expected);
        }
        // Distinct border colours prove each row drew its own article's thumbnail and no row
        // reused another's.
        assertEquals("every article has its own", rows.size(), new java.util.HashSet<Integer>(borders).size());
    }

    @Test
    public void theSamePdfPagesShowOnTheTetraRenderer() throws Exception
    {
        LibraryActivity library = Reader.libraryWithDownloaded(SPRING);
        // the library's debug menu item switches the PDF renderer
        Fragment fragment = library.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        // The library fragment's debug item turns MuPDF off, so PDF pages go through the Tetra
        // engine.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_use_mupdf_body));
        assertFalse(PdfUtils.enableMuPDF);

        FolioActivity reader = Reader.openFromCover(library, SPRING);
        Reader.swipeLeft(reader);
        CrossfadeView first = tile(reader, 1, 0);
        Reader.run(() -> shown(first, 1), 5000);
        Bitmap content = Reader.draw(first.getChildAt(1));
        assertTrue(Integer.toHexString(content.getPixel(20, 30)), bluish(content.getPixel(20, 30)));
        assertTrue(Reader.inked(content) > 5000);

        // the second page (page number 1) comes through too
        Reader.swipe(reader, 160, 400, 160, 100);
        // After the upward swipe the second tile sits one tile height below the first.
        CrossfadeView second = tile(reader, 1, first.getHeight());
        Reader.run(() -> shown(second, 1), 5000);
        assertTrue(shown(second, 1));
        assertTrue(Reader.inked(Reader.draw(second.getChildAt(1))) > 5000);
        boolean tetraWorker = false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Any live thread with the Tetra worker's name sets the flag, and |= keeps it set once
            // found.
            tetraWorker |= "ARViewer worker".equals(thread.getName());
        }
        assertTrue("drawn on the Tetra engine's worker", tetraWorker);
    }
}
