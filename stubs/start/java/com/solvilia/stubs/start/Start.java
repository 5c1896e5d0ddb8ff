/*
 * The start of the program here: Robolectric plays the Android host (no device can be had). It runs the loopback
 * stand-in server, gives the device free space and mounted storage as a device has them, boots the real
 * MainApplication from the manifest and the launcher activity LibraryActivity, lets the library sync, then prints
 * the screen's visible texts and writes a PNG of it (target/start-screen.png). Run: mvn -q test -Dtest=Start
 */
package com.solvilia.stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import dagger.Module;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void startHost() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopHost() {
        StandInServer.stop();
    }

    /** The app's background pool, which a test ends with its process. */
    @Module(injects = BackgroundExecutor.class, complete = false, library = true)
    static class Pool {
    }

    /** The classes whose DAO is kept in a static field (made once per process). */
    private static final String[] DAO_HOLDERS = { "model.Folio", "model.Subscription", "model.Section", "model.Article",
        "model.OtherFolioPart", "library.operation.SectionDownload", "library.operation.SectionUpdate",
        "library.operation.FolioArchive", "library.operation.FolioUpdate", "library.operation.FolioDownload" };

    /**
     * Robolectric keeps one class loader for all tests, so a second app in the same JVM would meet the statics of
     * the first one: end the app's background work and clear the process-wide statics (the DAOs the model keeps,
     * ApplicationOpenHelper's instance count, the billing switch) as a new process would have them. Call after each
     * test.
     */
    public static void newProcess() throws Exception {
        BackgroundExecutor background = MainApplication.getApplication().getApplicationGraph().plus(new Pool())
                .get(BackgroundExecutor.class);
        Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
        pool.setAccessible(true);
        ExecutorService executor = (ExecutorService) pool.get(background);
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        for (String holder : DAO_HOLDERS) {
            Field dao = Class.forName("com.solvilia.dpstips.native_." + holder).getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
        Field instanceCount = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        instanceCount.setAccessible(true);
        ((AtomicInteger) instanceCount.get(null)).set(0);
        StandInBillingService.paid = false;
    }

    /** What a device has: mounted storage with free space, a Wi-Fi connection, the Play Store's billing service, a phone's heap, a web browser. */
    public static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
                StandInBillingService.COMPONENT, new StandInBillingService(app));
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // a phone's heap; Robolectric's default 16 MB leaves the reader too little to keep nearby pages
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String path : new String[] { "/", Environment.getExternalStorageDirectory().getPath(),
                Environment.getDataDirectory().getPath() }) {
            ShadowStatFs.registerStats(path, 1 << 20, 1 << 19, 1 << 19);
        }
        // a web browser for the app's http links
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataType("text/html");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /** Runs the main looper until the condition holds or the time is up; background work goes on meanwhile. */
    public static void idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    public static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    public static File screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        if (System.getenv("START_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        device();
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        final View root = controller.get().getWindow().getDecorView();
        final List<String> texts = new ArrayList<String>();
        idleUntil(() -> {
            texts.clear();
            visibleTexts(root, texts);
            return texts.size() > 2;
        }, 20000);
        idleUntil(() -> false, 2000);
        texts.clear();
        visibleTexts(root, texts);
        System.out.println("== LibraryActivity: visible texts ==");
        for (String text : texts) {
            System.out.println(text);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                List<String> dialogTexts = new ArrayList<String>();
                visibleTexts(dialog.getWindow().getDecorView(), dialogTexts);
                System.out.println("== dialog: " + dialogTexts);
            }
        }
        System.out.println("== screen: " + screenshot(root, new File("target/start-screen.png")).getAbsolutePath());
    }
}
