/*
 * Fails the same cover download twice and then lets it succeed. First it removes the active
 * network and broadcasts the change. Then it restores the device through Start but reports zero
 * available blocks on the external files and cache directories. Each time, the helper taps
 * Download, waits for a FAILED state with the expected alert text, dismisses the alert, and checks
 * that the failed operation stays on the folio. Last, with network and half-free disks, the next
 * tap must carry that operation through to COMPLETED.
 */
package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.start.Start;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A download from the cover with no network, then with no free space, fails with the alert the code gives
 * for each (NetworkUnavailableException, FolioDownloadException NOT_ENOUGH_SPACE_TO_DOWNLOAD) and installs nothing;
 * the cover then offers the download again, which resumes the failed one: with network and space back it completes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest extends HostedTest
{
    private static final String SPRING = "com.solvilia.sample.spring";

    @Test
    public void noNetworkThenNoSpaceFailWithTheirMessages() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        Context context = RuntimeEnvironment.getApplication();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The app learns of the change only through this broadcast, and idling the main looper
        // delivers it before the tap.
        networkChanged(context);
        assertFailsWith(screen, folio, context.getString(R.string.error_network_unavailable));

        // Restores network and space as at the start, then broadcasts again so the app sees the
        // connection back.
        Start.device();
        networkChanged(context);
        for (java.io.File dir : new java.io.File[] { context.getExternalFilesDir(null), context.getCacheDir() })
        {
            // Arguments are total, free and available blocks: 1000 blocks with none free, so any
            // space check fails.
            ShadowStatFs.registerStats(dir, 1000, 0, 0);
        }
        assertFailsWith(screen, folio, context.getString(R.string.error_not_enough_space));

        // Stats for both directories are registered again with 1 << 20 blocks in total and 1 << 19
        // free and available, which is half of them.
        Start.device();
        for (java.io.File dir : new java.io.File[] { context.getExternalFilesDir(null), context.getCacheDir() })
        {
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
        // The button must read Download here, and the tap resumes the operation that failed on
        // space.
        BaseFolioDownload<?> download = click(screen, folio);
        Start.idleUntil(download::isDone, 30000);
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
        assertTrue(folio.isInstalled());
    }

    private static void assertFailsWith(CoverScreen screen, Folio folio, String message) throws Exception
    {
        BaseFolioDownload<?> download = click(screen, folio);
        // Compares the alert text too, so the wait ends on this failure's alert and not on a stale
        // one.
        Start.idleUntil(() -> download.isDone() && alertMessage() != null && alertMessage().equals(message), 20000);
        assertEquals(OperationState.FAILED, download.getState());
        assertEquals(message, alertMessage());
        // Dismissed so that alertMessage returns null until the next failure shows its own alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        // The failed download stays on the folio to be resumed; the cover offers the download again.
        Start.idleUntil(() -> "Download".equals(screen.actionButton(SPRING).getText().toString()), 5000);
        assertEquals("Download", screen.actionButton(SPRING).getText().toString());
        // The failed operation is still attached, which is what lets the next tap resume it.
        assertEquals(download, folio.getCurrentStateChangingOperation());
    }

    /** What the system does when the connection changes. */
    private static void networkChanged(Context context)
    {
        context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static BaseFolioDownload<?> click(CoverScreen screen, Folio folio)
    {
        assertEquals("Download", screen.actionButton(SPRING).getText().toString());
        screen.actionButton(SPRING).performClick();
        AtomicReference<BaseFolioDownload<?>> download = new AtomicReference<BaseFolioDownload<?>>(
                (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation());
        assertNotNull(download.get());
        return download.get();
    }

    private static String alertMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null for no dialog or for a dismissed one, so the latest dialog counts only
        // while it is showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
