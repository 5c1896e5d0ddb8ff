package com.solvilia.dpstips.native_.content.overlays;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the sample folio free-spring in FolioActivity (folio_dir extra, as SdcardBrowserActivity does) and drives it
 * as a reader would: moving to a page, tapping and swiping on screen coordinates. Test code only.
 */
public final class FolioReader {

    public static final int COVER = 0;
    public static final int FEATURES = 1;
    public static final int GALLERY = 2;

    public final ActivityController<FolioActivity> controller;
    public final File folioDir;

    private FolioReader(ActivityController<FolioActivity> controller, File folioDir) {
        this.controller = controller;
        this.folioDir = folioDir;
    }

    /** Copies the sample folio, lets edit change an article's Folio.xml (article id, xml) and opens it. */
    public static FolioReader open(String article, UnaryOperator<String> edit) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "free-spring");
        Path from = new File("stubs/data/folios/free-spring").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = dir.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (article != null) {
            Path xml = dir.toPath().resolve(article).resolve("Folio.xml");
            Files.write(xml, edit.apply(new String(Files.readAllBytes(xml), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        intent.putExtra("folio_dir", Uri.fromFile(dir));
        FolioReader reader = new FolioReader(Robolectric.buildActivity(FolioActivity.class, intent).setup(), dir);
        reader.idle(500);
        return reader;
    }

    /** Drives a FolioActivity the app opened itself (after a download). */
    public static FolioReader attach(ActivityController<FolioActivity> controller) {
        return new FolioReader(controller, null);
    }

    public FolioActivity activity() {
        return controller.get();
    }

    /** Moves to an article's page as the reader's navigation does. */
    public void goTo(int articleIndex, int page) throws Exception {
        NavigationController navigation = (NavigationController) field(activity(), "_navigationController");
        navigation.setFolioPosition(articleIndex, NavigationController.SetFolioPositionOptions.NONE);
        idle(300);
        navigation.setArticlePosition(articleIndex, page, false);
        idle(500);
    }

    /** Runs the main looper with its clock for the given time; background threads run meanwhile. */
    public void idle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper's clock on at once, without giving background threads time. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(20);
        }
        return condition.getAsBoolean();
    }

    public <T extends View> T find(Class<T> type) throws InterruptedException {
        return find(type, v -> true);
    }

    /** Waits for a shown view of the type. */
    public <T extends View> T find(Class<T> type, Predicate<T> which) throws InterruptedException {
        List<T> found = new ArrayList<T>();
        idleUntil(() -> {
            found.clear();
            collect(activity().getWindow().getDecorView(), type, which, found);
            return !found.isEmpty();
        }, 5000);
        if (found.isEmpty()) {
            throw new AssertionError("no shown " + type.getSimpleName());
        }
        return found.get(0);
    }

    public static <T extends View> void collect(View view, Class<T> type, Predicate<T> which, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view) && which.test(type.cast(view))) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, which, out);
            }
        }
    }

    /** Window coordinates of a point of the view given as fractions of its size. */
    public static float[] at(View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[] { location[0] + view.getWidth() * fx, location[1] + view.getHeight() * fy };
    }

    /** A finger down and up on the view's centre, then the wait for the single tap to be confirmed. */
    public void tap(View view) throws InterruptedException {
        press(view);
        idle(400);
    }

    /** A finger down and up on the view's centre; the tap is confirmed once the looper has run 300 ms on. */
    public void press(View view) {
        float[] point = at(view, 0.5f, 0.5f);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        touch(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** A quick drag across the view from one fraction of its size to another. */
    public void swipe(View view, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        float[] from = at(view, fromX, fromY);
        float[] to = at(view, toX, toY);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 5; i++) {
            float x = from[0] + (to[0] - from[0]) * i / 5;
            float y = from[1] + (to[1] - from[1]) * i / 5;
            touch(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        touch(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to[0], to[1], 0));
        idle(600);
    }

    /** Two fingers on the view's diagonal moving apart (factor > 1) or together (factor < 1) about its centre. */
    public void pinch(View view, float factor) throws InterruptedException {
        float[] centre = at(view, 0.5f, 0.5f);
        float[] half = { view.getWidth() * 0.45f, view.getHeight() * 0.45f };
        long down = SystemClock.uptimeMillis();
        touch(twoFingers(down, down, MotionEvent.ACTION_DOWN, 1, centre, half, 1));
        touch(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, centre, half, 1));
        for (int i = 1; i <= 5; i++) {
            touch(twoFingers(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, centre, half, 1 + (factor - 1) * i / 5));
        }
        touch(twoFingers(down, down + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, centre, half, factor));
        touch(twoFingers(down, down + 140, MotionEvent.ACTION_UP, 1, centre, half, factor));
        idle(600);
    }

    private static MotionEvent twoFingers(long down, long time, int action, int count, float[] centre, float[] half, float factor) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            int sign = i == 0 ? -1 : 1;
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = centre[0] + sign * half[0] * factor;
            coords[i].y = centre[1] + sign * half[1] * factor;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(MotionEvent event) {
        activity().dispatchTouchEvent(event);
        event.recycle();
    }

    public static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
