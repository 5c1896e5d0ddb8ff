package com.solvilia.dpstips.native_.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.library.CoverView;
import com.solvilia.dpstips.native_.library.LibraryHost;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the reader tests share: a folio
 * downloaded through the app and opened from its cover or side-loaded from external storage, touches given to the
 * activity as a finger gives them, and the screen drawn to pixels (tests run under GraphicsMode NATIVE).
 */
public final class Reader
{
    public static final String SPRING = "com.solvilia.sample.spring";

    private Reader()
    {
    }

    /** The library screen, synced, with the folio of that product downloaded through the app. */
    public static LibraryActivity libraryWithDownloaded(String productId) throws Exception
    {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LibraryModel model = AppGraph.get(LibraryModel.class);
        // the library screen syncs as it starts
        run(() -> model.getCurrentStateChangingOperation() == null && has(productId), 20000);
        Folio folio = folio(productId);
        FolioDownload download = AppGraph.get(OperationFactory.class).createFolioDownload(folio);
        download.start(AppGraph.get(BackgroundExecutor.class));
        LibraryHost.await(download);
        assertEquals(download.getThrowable() + "", OperationState.COMPLETED, download.getState());
        assertTrue(folio.isViewable());
        return library;
    }

    private static boolean has(String productId)
    {
        for (Folio folio : AppGraph.get(LibraryModel.class).getFolios().values())
        {
            if (productId.equals(folio.getProductId()))
            {
                return true;
            }
        }
        return false;
    }

    public static Folio folio(String productId)
    {
        for (Folio folio : AppGraph.get(LibraryModel.class).getFolios().values())
        {
            if (productId.equals(folio.getProductId()))
            {
                return folio;
            }
        }
        throw new AssertionError("no folio " + productId + " in the library");
    }

    /** Taps the folio's cover on the library screen and starts the reader the app asked for. */
    public static FolioActivity openFromCover(LibraryActivity library, String productId) throws Exception
    {
        return openFromCover(library, productId, null);
    }

    /** As openFromCover; created sees the reader after onCreate, before its views get their size. */
    public static FolioActivity openFromCover(LibraryActivity library, String productId,
            java.util.function.Consumer<FolioActivity> created) throws Exception
    {
        java.lang.reflect.Field coverFolio = CoverView.class.getDeclaredField("_folio");
        coverFolio.setAccessible(true);
        Folio folio = folio(productId);
        CoverView cover = null;
        for (View view : find(library.getWindow().getDecorView(), CoverView.class))
        {
            if (folio == coverFolio.get(view))
            {
                cover = (CoverView) view;
            }
        }
        assertNotNull("a cover for " + productId, cover);
        assertTrue(cover.findViewById(R.id.cover_preview).performClick());
        return start(shadowOf(library).getNextStartedActivity(), created);
    }

    /** Starts the reader with the intent the app built, lets it lay out and draw its first pages. */
    public static FolioActivity start(Intent intent)
    {
        return start(intent, null);
    }

    private static FolioActivity start(Intent intent, java.util.function.Consumer<FolioActivity> created)
    {
        assertNotNull("the app started an activity", intent);
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).create();
        if (created != null)
        {
            created.accept(controller.get());
        }
        controller.start().postCreate(null).resume().visible();
        // the reader parses its articles lazily; it is ready to read once every article is
        run(() -> allParsed(controller.get()), 5000);
        run(() -> false, 500);
        return controller.get();
    }

    private static boolean allParsed(FolioActivity reader)
    {
        Folio folio = AppGraph.get(FolioViewModel.class).getCurrentFolio();
        if (folio == null || reader.isFinishing())
        {
            return true;
        }
        for (com.solvilia.dpstips.native_.model.Article article : folio.getArticles())
        {
            if (!article.isArticleManifestLoaded())
            {
                return false;
            }
        }
        return true;
    }

    /** A sample folio copied to external storage, where SdcardBrowserActivity lists it. */
    public static File sideLoad(String sample) throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "Folios/" + sample);
        Path from = new File("stubs/data/folios/" + sample).toPath();
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path to = dir.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(to);
                }
                else
                {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    /** Runs the main looper with its clock going on (animations, delayed posts) while background work runs. */
    public static void run(BooleanSupplier until, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        do
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (until.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A finger drag from one screen point to another, then lifted, and the content left to settle. */
    public static void swipe(Activity activity, float x0, float y0, float x1, float y1)
    {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        run(() -> false, 600);
    }

    /** To the next page or article, low on the page where the samples have no overlay that takes swipes. */
    public static void swipeLeft(Activity activity)
    {
        swipe(activity, 280, 420, 40, 420);
    }

    public static void swipeRight(Activity activity)
    {
        swipe(activity, 40, 420, 280, 420);
    }

    /** A finger tap; the tap is confirmed once the double-tap time has passed. */
    public static void tap(Activity activity, float x, float y)
    {
        press(activity, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        run(() -> false, 200);
    }

    /**
     * Runs as run() does and draws the screen as a device draws frames: what animates while drawn (a drawer
     * sliding in) goes on.
     */
    public static void frames(Activity activity, BooleanSupplier until, long timeoutMillis)
    {
        Bitmap frame = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        run(() -> {
            activity.getWindow().getDecorView().draw(new Canvas(frame));
            return until.getAsBoolean();
        }, timeoutMillis);
    }

    public static void doubleTap(Activity activity, float x, float y)
    {
        press(activity, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        press(activity, x, y);
        run(() -> false, 400);
    }

    private static void press(Activity activity, float x, float y)
    {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    public static List<View> find(View view, Class<?> type)
    {
        List<View> found = new ArrayList<View>();
        find(view, type, found);
        return found;
    }

    private static void find(View view, Class<?> type, List<View> found)
    {
        if (type.isInstance(view))
        {
            found.add(view);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                find(group.getChildAt(i), type, found);
            }
        }
    }

    /** The article's view (ArticleView ids are the article indexes) in the reader. */
    public static ViewGroup article(Activity activity, int index)
    {
        ViewGroup article = (ViewGroup) activity.findViewById(R.id.folio_view).findViewById(index);
        assertNotNull("article " + index + " is loaded", article);
        return article;
    }

    /** The article's page scroller (the ScrollView2D inside its ArticleView). */
    public static ScrollView2D pages(Activity activity, int index)
    {
        return (ScrollView2D) find(article(activity, index), ScrollView2D.class).get(0);
    }

    /** The view as the screen shows it. */
    public static Bitmap draw(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels neither white nor transparent: what a page's drawing puts on a white page. */
    public static int inked(Bitmap bitmap)
    {
        int inked = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
        {
            for (int x = 0; x < bitmap.getWidth(); x++)
            {
                int color = bitmap.getPixel(x, y);
                if (Color.alpha(color) > 0 && (color & 0xffffff) != 0xffffff)
                {
                    inked++;
                }
            }
        }
        return inked;
    }

    public static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<String>();
        Start.visibleTexts(root, texts);
        return texts;
    }

    public static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
