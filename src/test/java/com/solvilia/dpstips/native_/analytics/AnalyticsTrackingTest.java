/*
 * Follows a reader through the app and checks the analytics hits ADMS_Measurement records: library
 * start, a purchase attempt, a download, content and overlay views and the app close, each with
 * its events and eVars. The opted-out test walks the same steps and expects no hits at all. The
 * third test expires the device ticket and expects the refused entitlement check in the server's
 * client-event log. _library holds the library controller across the helpers;
 * downloadAndOpenSpring returns a FolioReader that closeApp later tears down, so those two are
 * called in that order. Hits arrive asynchronously, so hit() polls for them by name.
 */
package com.solvilia.dpstips.native_.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.NativeLibraryFragment;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.overlays.AudioOverlayView;
import com.solvilia.dpstips.native_.content.overlays.FolioReader;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.library.CoverView;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Analytics as a reader meets it: the library asks for the usage-statistics opt-in, the reader downloads
 * the free folio, tries to buy the paid one, reads and plays an overlay, and closes the app. The hits reach the
 * measurement SDK stand-in (ADMS_Measurement); client events of errors reach the logging service of the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTrackingTest extends HostedTest {

    /**
     * The library's controller, set by startLibrary and driven through pause, stop and restart by
     * the other helpers.
     */
    private ActivityController<LibraryActivity> _library;

    @Before
    public void device() {
        // Every media source reports a 3000 ms duration and a 10 ms preparation delay, so the
        // audio overlay can start and pause under the test runner.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        // Hits live in a shared instance, so they are cleared before each test to hold only that
        // test's own.
        ADMS_Measurement.sharedInstance().clearHits();
    }

    /** Starts the library and answers its usage-statistics prompt. */
    private void startLibrary(int answer) throws Exception {
        // The usage prompt is expected as the latest dialog; the button id passed in opts in or
        // out. The wait for at least two covers afterwards lets later lookups find both folios.
        _library = Robolectric.buildActivity(LibraryActivity.class).setup();
        Start.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        Start.idleUntil(() -> covers().size() >= 2, 10000);
    }

    private List<CoverView> covers() {
        List<CoverView> covers = new ArrayList<CoverView>();
        collect(_library.get().getWindow().getDecorView(), covers);
        return covers;
    }

    /**
     * Adds every CoverView whatever its visibility and still descends into it, so covers nested in
     * covers would be listed too.
     */
    private static void collect(View view, List<CoverView> out) {
        if (view instanceof CoverView) {
            out.add((CoverView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Finds a cover by the id of the folio in its private _folio field; throws AssertionError when
     * no cover matches.
     */
    private CoverView cover(String folioId) throws Exception {
        for (CoverView cover : covers()) {
            if (folioId.equals(folio(cover).getId())) {
                return cover;
            }
        }
        throw new AssertionError("no cover of " + folioId);
    }

    private static Folio folio(CoverView cover) throws Exception {
        return (Folio) FolioReader.field(cover, "_folio");
    }

    private static void press(CoverView cover) {
        ((Button) cover.findViewById(R.id.cover_action_button)).performClick();
    }

    /** Downloads the free folio from its cover, opens it with View and returns the reader. */
    private FolioReader downloadAndOpenSpring() throws Exception {
        // The first press starts the download; once the folio is viewable and has no running
        // operation, a second press on the same button opens it.
        CoverView spring = cover("com.solvilia.sample.spring");
        Folio folio = folio(spring);
        press(spring);
        assertTrue(until(() -> folio.isViewable() && folio.getCurrentStateChangingOperation() == null, 30000));
        press(spring);
        Start.idleUntil(() -> false, 300);
        Intent open;
        // Skips any other started activities until one aimed at FolioActivity is found; if the
        // queue runs dry open is null and the assertion fails.
        do {
            open = shadowOf(_library.get()).getNextStartedActivity();
        } while (open != null && !FolioActivity.class.getName().equals(open.getComponent().getClassName()));
        assertNotNull(open);
        // The library pauses before the reader is set up and stops after it, the order Android
        // uses when one activity covers another.
        _library.pause();
        FolioReader reader = FolioReader.attach(Robolectric.buildActivity(FolioActivity.class, open).setup());
        _library.stop();
        // Gives the reader up to 500 to settle before it is returned.
        reader.idle(500);
        return reader;
    }

    /** Back from the reader to the library, then the app goes to the background. */
    private void closeApp(FolioReader reader) throws Exception {
        // Reader pauses, library restarts and resumes, then the reader stops and is destroyed, as
        // on a back press. Then the library pauses and stops as the app goes to the background.
        reader.controller.pause();
        _library.restart().resume();
        reader.controller.stop().destroy();
        Start.idleUntil(() -> false, 300);
        _library.pause().stop();
        Start.idleUntil(() -> false, 500);
    }

    /**
     * Waits up to millis for condition, then returns its value, so callers assert on the outcome
     * rather than on the wait.
     */
    private static boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        Start.idleUntil(condition, millis);
        return condition.getAsBoolean();
    }

    /**
     * Returns the first recorded hit whose name matches (linkName for link hits, pageName
     * otherwise) and which passes which, polling up to 3000. The list is cleared on every poll, so
     * earlier tries leave no duplicates; throws listing all hits when none matches.
     */
    private static ADMS_Measurement.Hit hit(String name, Predicate<ADMS_Measurement.Hit> which) throws Exception {
        List<ADMS_Measurement.Hit> hits = new ArrayList<ADMS_Measurement.Hit>();
        Start.idleUntil(() -> {
            hits.clear();
            for (ADMS_Measurement.Hit hit : ADMS_Measurement.sharedInstance().getHits()) {
                if (name.equals(hit.isLink ? hit.linkName : hit.pageName) && which.test(hit)) {
                    hits.add(hit);
                }
            }
            return !hits.isEmpty();
        }, 3000);
        if (hits.isEmpty()) {
            throw new AssertionError("no hit '" + name + "' among " + ADMS_Measurement.sharedInstance().getHits());
        }
        return hits.get(0);
    }

    @Test
    public void optedInTheReadersStepsReachTheTrackerWithTheirVariables() throws Exception {
        startLibrary(DialogInterface.BUTTON_POSITIVE);
        // The startup hit carries event1 and the report suites; eVar2 and eVar28 carry the app and
        // the screen it starts on.
        ADMS_Measurement.Hit start = hit("App Startup", h -> true);
        assertEquals("event1", start.events);
        assertEquals("adp.sj.sec,solvilia-dpstips-analytics", start.reportSuiteIDs);
        assertEquals("solvilia-tips", start.getEvar(2));
        assertEquals("library", start.getEvar(28));

        // Pressing the priced folio's button starts a purchase, logged with the folio id in eVar16
        // and in products.
        press(cover("com.solvilia.sample.summer"));
        ADMS_Measurement.Hit purchase = hit("Issue Purchase Started | summer2014", h -> true);
        assertEquals("com.solvilia.sample.summer", purchase.getEvar(16));
        assertTrue(purchase.products, purchase.products.contains("com.solvilia.sample.summer"));

        FolioReader reader = downloadAndOpenSpring();
        assertEquals("com.solvilia.sample.spring", hit("Issue Download Started | spring2014", h -> true).getEvar(5));
        assertEquals("completed", hit("Issue Download Completed | spring2014", h -> true).getEvar(22));
        // The cover is reported with 0 in eVar8 and eVar9; the Features check below reads them as
        // zero-based article and page: the second page of the second article gives "1" and "1".
        ADMS_Measurement.Hit cover = hit("Content View | spring2014 | Cover (updated)", h -> true);
        assertEquals("0", cover.getEvar(8));
        assertEquals("0", cover.getEvar(9));

        // the second page of the second article; its audio played and paused
        reader.goTo(FolioReader.FEATURES, 1);
        // A Features view may also be logged for page 0 on the way, so the filter picks the hit
        // for page 1.
        ADMS_Measurement.Hit page = hit("Content View | spring2014 | Features", h -> "1".equals(h.getEvar(9)));
        assertEquals("1", page.getEvar(8));
        assertEquals("Features", page.getEvar(6));
        AudioOverlayView audio = reader.find(AudioOverlayView.class);
        // Two taps start and then pause the audio overlay, giving one started and one stopped hit,
        // both with eVar10 "tone".
        reader.tap(audio);
        reader.tap(audio);
        assertEquals("audio", hit("Overlay Started | spring2014 | Features", h -> "tone".equals(h.getEvar(10))).getEvar(11));
        hit("Overlay Stopped | spring2014 | Features", h -> "tone".equals(h.getEvar(10)));

        closeApp(reader);
        // event5 is the close hit expected once closeApp has sent the app to the background.
        assertEquals("event5", hit("App Close", h -> true).events);
    }

    @Test
    public void optedOutNothingReachesTheTracker() throws Exception {
        startLibrary(DialogInterface.BUTTON_NEGATIVE);
        press(cover("com.solvilia.sample.summer"));
        FolioReader reader = downloadAndOpenSpring();
        reader.goTo(FolioReader.FEATURES, 1);
        reader.tap(reader.find(AudioOverlayView.class));
        closeApp(reader);
        // The opted-out run takes the same steps as the first test and must leave the hit list
        // empty.
        assertEquals(new ArrayList<ADMS_Measurement.Hit>(), ADMS_Measurement.sharedInstance().getHits());
    }

    @Test
    public void downloadRefusedForAnExpiredTicketSendsItsClientEvent() throws Exception {
        startLibrary(DialogInterface.BUTTON_NEGATIVE);
        // Reads the entitlement service the library fragment holds in _authenticationProvider, so
        // the ticket expired is the one that fragment uses.
        EntitlementService entitlements = (EntitlementService) FolioReader.field(
                MainApplication.getApplication().getApplicationGraph().get(NativeLibraryFragment.class), "_authenticationProvider");
        // With that ticket expired, pressing the free folio's button leads to a refused
        // entitlement check.
        StandInServer.expireTicket(entitlements.getTicket());
        press(cover("com.solvilia.sample.spring"));
        // the folio's entitlement check is refused (401) and reported, among the other refused calls
        assertTrue(until(() -> StandInServer.clientEvents().stream().anyMatch(e -> e.contains("code=ViewerEntitlementRejection")
                && e.contains("issueId=com.solvilia.sample.spring") && e.contains("UserNotSignedIn")
                && e.contains("accountId=solvilia-dpstips")), 10000));
    }
}
