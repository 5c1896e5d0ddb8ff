package com.solvilia.dpstips.native_.folioview;

import static com.solvilia.dpstips.native_.folioview.Reader.SPRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.content.AssetView;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.placeholder.SdcardBrowserActivity;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.testing.HostedTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Opening a folio in the reader, turning articles and pages, binding, reopening, side-loading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolioReaderTest extends HostedTest
{
    private static Folio current()
    {
        return AppGraph.get(FolioViewModel.class).getCurrentFolio();
    }

    /** The page's pixel color at a point of the screen (the sample pages have colored title bands). */
    private static int screenColor(FolioActivity reader, int x, int y)
    {
        return Reader.draw(reader.getWindow().getDecorView()).getPixel(x, y);
    }

    private static boolean reddish(int color)
    {
        return Color.red(color) > 150 && Color.green(color) < 100 && Color.blue(color) < 100;
    }

    @Test
    public void aCoverTapOpensTheDownloadedFolioOnItsFirstPage() throws Exception
    {
        LibraryActivity library = Reader.libraryWithDownloaded(SPRING);
        FolioActivity reader = Reader.openFromCover(library, SPRING);

        Folio folio = current();
        assertEquals(SPRING, folio.getProductId());
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertEquals("Solvilia Tips", reader.getActionBar().getTitle());
        // the cover page's image is on the screen: its foreground is shown and its red title band drawn
        AssetView page = (AssetView) Reader.find(Reader.article(reader, 0), AssetView.class).get(1);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(Integer.toHexString(screenColor(reader, 40, 45)), reddish(screenColor(reader, 40, 45)));

        // a new intent without extras leaves the reader as it is
        reader.onNewIntent(new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class));
        Reader.run(() -> false, 200);
        assertFalse(reader.isFinishing());
        assertEquals(folio, current());
        assertTrue(page.isShown());
    }

    @Test
    public void swipesTurnArticlesBothWaysAndScrollTheirPages() throws Exception
    {
        FolioActivity reader = Reader.openFromCover(Reader.libraryWithDownloaded(SPRING), SPRING);
        Folio folio = current();
        Article features = folio.getArticles().get(1);
        Article gallery = folio.getArticles().get(2);

        Reader.swipeLeft(reader);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        // features is a vertical article: its second page is a page height down, and back up again
        Reader.swipe(reader, 160, 400, 160, 100);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, features.getScrollPosition().getFocusIndex());
        assertEquals(1024, features.getScrollPosition().getPixelOffset());
        Reader.swipe(reader, 160, 100, 160, 400);
        assertEquals(0, features.getScrollPosition().getPixelOffset());

        // gallery is horizontal: a swipe left turns its page, the folio stays on it
        Reader.swipeLeft(reader);
        assertEquals(2, folio.getScrollPosition().getFocusIndex());
        Reader.swipeLeft(reader);
        assertEquals(2, folio.getScrollPosition().getFocusIndex());
        assertEquals(768, gallery.getScrollPosition().getPixelOffset());
        Reader.swipeRight(reader);
        assertEquals(0, gallery.getScrollPosition().getPixelOffset());
        Reader.swipeRight(reader);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        assertEquals(features, folio.getArticles().get(folio.getScrollPosition().getFocusIndex()));
    }

    @Test
    public void aRightBoundFolioOpensOnItsFirstPageAtTheRightAndTurnsRightToLeft() throws Exception
    {
        // side-loaded from external storage, the way SdcardBrowserActivity opens a folio directory
        File dir = Reader.sideLoad("paid-summer");
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        browser.onFileSelected(dir);
        FolioActivity reader = Reader.start(shadowOf(browser).getNextStartedActivity());
        Folio folio = current();
        assertTrue(folio.isRightBinding());
        int last = folio.getArticles().size() - 1;
        Article opening = folio.getArticles().get(folio.getScrollPosition().getFocusIndex());
        assertEquals("opening", opening.getId());
        assertEquals(last, folio.getScrollPosition().getFocusIndex());
        // its three pages are laid out last page first: page one is the rightmost
        assertEquals(2 * 768, opening.getScrollPosition().getPixelOffset());

        Reader.swipeRight(reader);
        assertEquals(768, opening.getScrollPosition().getPixelOffset());
        Reader.swipeRight(reader);
        assertEquals(0, opening.getScrollPosition().getPixelOffset());
        Reader.swipeRight(reader);
        assertEquals("closing", folio.getArticles().get(folio.getScrollPosition().getFocusIndex()).getId());
        Reader.swipeLeft(reader);
        assertEquals(last, folio.getScrollPosition().getFocusIndex());
        assertEquals(0, opening.getScrollPosition().getPixelOffset());

        // back goes to the page before, in the same article
        NavigationController navigation = AppGraph.get(NavigationController.class);
        Reader.swipeLeft(reader);
        assertEquals(768, opening.getScrollPosition().getPixelOffset());
        navigation.goToLastSavedPosition();
        Reader.run(() -> false, 200);
        assertEquals(last, folio.getScrollPosition().getFocusIndex());
        assertEquals(0, opening.getScrollPosition().getPixelOffset());

        // links to its pages count from the right; a page past the last whole one is the last page
        navigation.handleNavToUri(Uri.parse("navto://opening#1"));
        assertEquals(768, opening.getScrollPosition().getPixelOffset());
        navigation.handleNavToUri(Uri.parse("navto://opening#2.5"));
        assertEquals(0, opening.getScrollPosition().getPixelOffset());
        assertEquals(last, folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void theReadingPositionComesBackWhenTheFolioIsReopened() throws Exception
    {
        LibraryActivity library = Reader.libraryWithDownloaded(SPRING);
        FolioActivity reader = Reader.openFromCover(library, SPRING);
        Reader.swipeLeft(reader);
        Reader.swipe(reader, 160, 400, 160, 100);
        Folio folio = current();
        assertEquals(1024, folio.getArticles().get(1).getScrollPosition().getPixelOffset());

        // back to the library (the reader finishes), then the cover again
        reader.finish();
        shadowOf(reader).getNextStartedActivity();
        Reader.run(() -> reader.isDestroyed(), 1000);
        FolioActivity reopened = Reader.openFromCover(library, SPRING);
        assertTrue(reopened != reader);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, folio.getArticles().get(1).getScrollPosition().getFocusIndex());
        // the second page of features is what the screen shows: its scroller is at its end
        assertEquals(1024, folio.getArticles().get(1).getScrollPosition().getPixelOffset());
        View pages = Reader.pages(reopened, 1);
        assertTrue(pages.getScrollY() > 0);
        assertEquals(pages.getScrollY(), ((android.view.ViewGroup) pages).getChildAt(0).getHeight() - pages.getHeight());
    }

    @Test
    public void aFolioDirectoryChosenInTheSdcardBrowserOpensAndShows() throws Exception
    {
        Reader.sideLoad("free-spring");
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ListView list = (ListView) Reader.find(browser.getWindow().getDecorView(), ListView.class).get(0);
        // the storage root lists "Folios"; choosing it lists the folio directory; choosing that opens it
        list.performItemClick(null, Reader.texts(list).indexOf("Folios"), 0);
        Reader.run(() -> false, 200);
        list.performItemClick(null, Reader.texts(list).indexOf("free-spring"), 0);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory(), "Folios/free-spring")),
                intent.getParcelableExtra("folio_dir"));

        FolioActivity reader = Reader.start(intent);
        Folio folio = current();
        assertEquals(SPRING, folio.getId());
        assertTrue(folio.isViewable());
        assertEquals(4, folio.getArticles().size());
        assertFalse(reader.isFinishing());
        Bitmap screen = Reader.draw(reader.getWindow().getDecorView());
        assertTrue(reddish(screen.getPixel(40, 45)));
    }

    /** The gate before any view: a folio that is not viewable (not downloaded) or not readable does not open. */
    @Test
    public void aFolioThatIsNotDownloadedOrHasNoManifestDoesNotOpen() throws Exception
    {
        Robolectric.buildActivity(LibraryActivity.class).setup();
        com.solvilia.dpstips.native_.library.model.LibraryModel model = AppGraph.get(
                com.solvilia.dpstips.native_.library.model.LibraryModel.class);
        Reader.run(() -> model.getCurrentStateChangingOperation() == null && !model.getFolios().isEmpty(), 20000);
        Folio spring = Reader.folio(SPRING);
        assertFalse(spring.isViewable());
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folioId", spring.getId());
        assertTrue(Robolectric.buildActivity(FolioActivity.class, byId).create().get().isFinishing());

        File empty = new File(android.os.Environment.getExternalStorageDirectory(), "Folios/empty");
        assertTrue(empty.mkdirs());
        Intent byDir = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(empty));
        assertTrue(Robolectric.buildActivity(FolioActivity.class, byDir).create().get().isFinishing());
    }
}
