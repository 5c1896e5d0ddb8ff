/*
 * Turns on auto-open through the settings map, opens the library screen and taps Download while
 * the server holds parts, so the in-progress state can be observed: an ongoing progress
 * notification with id 0 and a Cancel label. After the parts are released it waits until the folio
 * is installed and has no operation. It then checks the activity that was started, the completion
 * notification that replaces the progress one under the same id, and the intent behind a tap on
 * it.
 */
package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The free folio downloaded from its cover's download action in the library screen: a progress
 * notification while it downloads, viewable and opened by itself (AutoOpenFolioAfterDownload set), a completion
 * notification whose tap opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverDownloadTest extends HostedTest
{
    private static final String SPRING = "com.solvilia.sample.spring";

    @Test
    public void downloadFromCoverNotifiesAndOpens() throws Exception
    {
        // Written into the app's live settings map before the screen opens, so the download that
        // follows sees the setting.
        settings().put("AutoOpenFolioAfterDownload", "true");
        CoverScreen screen = CoverScreen.open(SPRING);
        Folio folio = screen.folio(SPRING);
        assertEquals("Download", screen.actionButton(SPRING).getText().toString());

        // Holding the parts keeps the download running long enough to see its notification and the
        // Cancel label.
        StandInServer.holdParts(true);
        screen.actionButton(SPRING).performClick();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // The wait needs both a logged part request and a notification with id 0, since the
        // notification can appear after the first request.
        Start.idleUntil(() -> !StandInServer.partRequests().isEmpty() && notifications.getNotification(0) != null, 20000);
        Notification progress = notifications.getNotification(0);
        assertNotNull("no progress notification", progress);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Downloading…", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Cancel", screen.actionButton(SPRING).getText().toString());
        assertFalse(folio.isViewable());

        StandInServer.holdParts(false);
        // Installed alone is not enough: the folio must also have dropped its operation, which
        // marks the download as fully finished.
        Start.idleUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30000);
        assertTrue(folio.isViewable());
        assertTrue(folio.isInstalled());

        // Opened by itself once viewable, from the library in front.
        Intent opened = shadowOf(screen.activity()).getNextStartedActivity();
        assertNotNull("the folio did not open by itself", opened);
        assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(folio.getId(), opened.getStringExtra("folioId"));

        // Id 0 now holds the completion notification, which has replaced the progress one.
        Notification complete = notifications.getNotification(0);
        assertEquals("Download complete", String.valueOf(complete.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(0, complete.flags & Notification.FLAG_ONGOING_EVENT);
        // From Android O on, a notification needs a channel registered with the manager, so the
        // channel it names must exist.
        assertNotNull(((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(complete.getChannelId()));
        // The shadow of the PendingIntent gives back the intent it wraps, so the tap's target can
        // be checked without firing it.
        Intent tap = shadowOf(complete.contentIntent).getSavedIntent();
        assertEquals(FolioActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(folio.getId(), tap.getStringExtra("folioId"));
        Start.idleUntil(() -> "View".equals(screen.actionButton(SPRING).getText().toString()), 5000);
        assertEquals("View", screen.actionButton(SPRING).getText().toString());
    }

    /**
     * Reads the private _settings field of the SettingsService instance held by AppGraph and
     * returns the map itself, so a put changes what the app reads; if the field is renamed, this
     * throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> settings() throws Exception
    {
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(AppGraph.get(SettingsService.class));
    }
}
