package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A download started from the cover is cancelled from the cover's Cancel action (the folio is
 * downloadable again, its files gone); downloaded again and paused (it stops, its notification goes), the cover
 * offers Download, which resumes it, and it completes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadControlTest extends HostedTest
{
    private static final String SPRING = "com.solvilia.sample.spring";

    @Test
    public void pauseCancelThenPauseResume() throws Exception
    {
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));

        // Holding the parts keeps the download running, so the button still reads Cancel when it
        // is tapped.
        StandInServer.holdParts(true);
        screen.actionButton(SPRING).performClick();
        Start.idleUntil(() -> !StandInServer.partRequests().isEmpty(), 20000);
        BaseFolioDownload<?> first = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
        // The root is taken before the cancel because afterwards it is checked only when non-null,
        // to see that its files were removed.
        File root = folio.getRoot();
        assertEquals("Cancel", screen.actionButton(SPRING).getText().toString());
        screen.actionButton(SPRING).performClick();
        // The held requests are answered only after the cancel, so a late answer must not revive
        // the download.
        StandInServer.holdParts(false);
        // Waiting for both done and detached from the folio, because the checks that follow depend
        // on the folio being free of it.
        Start.idleUntil(() -> first.isDone() && folio.getCurrentStateChangingOperation() == null, 20000);
        assertEquals(OperationState.CANCELLED, first.getState());
        assertFalse(folio.isInstalled());
        assertTrue(folio.canDownload());
        assertFalse("files left after cancel", root != null && root.exists());
        assertFalse("viewable after cancel " + StandInServer.partRequests(), folio.isViewable());
        Start.idleUntil(() -> "Download".equals(screen.actionButton(SPRING).getText().toString()), 5000);
        assertEquals("Download", screen.actionButton(SPRING).getText().toString());

        // A paused download offers Download, which resumes it.
        BaseFolioDownload<?> second = startAndPause(screen, folio, notifications);
        assertEquals("Download", screen.actionButton(SPRING).getText().toString());
        screen.actionButton(SPRING).performClick();
        // The same object shows that the tap resumed the paused download instead of starting a new
        // one.
        assertSame(second, folio.getCurrentStateChangingOperation());
        Start.idleUntil(() -> second.isDone(), 30000);
        assertEquals(OperationState.COMPLETED, second.getState());
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        // A notification is expected again once the resumed download has run.
        assertNotNull(notifications.getNotification(0));
    }

    /** Starts the download from the cover, pauses it with its first parts in flight, then lets the server answer. */
    private static BaseFolioDownload<?> startAndPause(CoverScreen screen, Folio folio,
            ShadowNotificationManager notifications) throws Exception
    {
        // The count includes the first round's requests, so the wait looks only for requests made
        // after this point.
        int requests = StandInServer.partRequests().size();
        StandInServer.holdParts(true);
        screen.actionButton(SPRING).performClick();
        Start.idleUntil(() -> StandInServer.partRequests().size() > requests, 20000);
        BaseFolioDownload<?> download = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
        assertNotNull(download);
        assertNotNull(notifications.getNotification(0));

        // pause reports success; a false result would mean the download was not in a state that
        // could be paused.
        assertTrue(download.pause());
        Start.idleUntil(() -> notifications.getNotification(0) == null, 5000);
        assertNull("paused download still notified", notifications.getNotification(0));
        StandInServer.holdParts(false);
        // A condition that is never true makes idleUntil simply run the app for the whole period,
        // giving the released requests time to be answered.
        Start.idleUntil(() -> false, 1000);
        // The count after settling is the baseline: for example, if it is 7 here, it must still be
        // 7 after another 1500 of running, or the paused download asked for more.
        int inFlight = StandInServer.partRequests().size();
        Start.idleUntil(() -> false, 1500);
        assertEquals(OperationState.PAUSED, download.getState());
        assertEquals("a paused download asked for more parts " + StandInServer.partRequests(), inFlight, StandInServer.partRequests().size());
        assertFalse(folio.isInstalled());
        return download;
    }
}
