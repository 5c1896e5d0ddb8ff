/*
 * Tests the library's web pages and their calls into native code through the bridge named in the
 * class comment. Each test chooses which publisher page exists with WebHost.publisherPages, builds
 * a LibraryActivity, finds the web view showing that page and wraps it in a WebHost.Page, which
 * sends the page's actions and records the messages and updates the native side sends back. A
 * transaction is always added before it is started, and tests poll the recorded updates with
 * Start.idleUntil until a given path and field fragments appear. Folio ids for the product ids
 * come from the shared LibraryModel in AppGraph.
 */
package com.solvilia.dpstips.native_.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solvilia.dpstips.native_.HtmlLibraryFragment;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.NativeLibraryFragment;
import com.solvilia.dpstips.native_.library.EntitlementBannerView;
import com.solvilia.dpstips.native_.library.HtmlLibraryView;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.library.LibraryHost;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.settings.SettingsActivity;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.start.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The HTML library and the page's calls through _adobedps_native_bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHost.RecordingWebView.class)
public class HtmlLibraryTest extends HostedTest {

    @Before
    public void setUp() throws Exception {
        // Recorded messages are static in WebHost, so they are cleared before each test to keep
        // one test's messages out of the next test's checks.
        WebHost.clearRecorded();
    }

    @Test
    public void theHtmlLibraryAnswersThePage() throws Exception {
        WebHost.publisherPages("library/index.html");
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        assertTrue(library.get().getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof HtmlLibraryFragment);
        HtmlLibraryView view = WebHost.find(library.get().getWindow().getDecorView(), HtmlLibraryView.class);
        assertEquals("file:///android_asset/library/index.html", shadowOf(view).getLastLoadedUrl());
        // final because the page is read inside the idleUntil lambdas below.
        final WebHost.Page page = new WebHost.Page(view);
        assertTrue(page.bridge() instanceof LibraryApiMediator);

        // The handshake: every library service answers, with the device and configuration data.
        page.ready("LibraryAPIReady", "lib");
        Start.idleUntil(() -> !page.messages().isEmpty(), 5000);
        List<String> init = new ArrayList<String>();
        // Each recorded message is a pair: the method name first, then its JSON argument, whose
        // path names the service being initialized.
        for (String[] message : page.messages()) {
            assertEquals("_initialize", message[0]);
            init.add(new JSONObject(message[1]).getString("path"));
        }
        // The exact order of the eight service paths is asserted, not just the set.
        assertEquals(Arrays.asList("authenticationService", "libraryService", "transactionManager", "dialogService",
                "deviceService", "configurationService", "analyticsService", "settingsService"), init);
        // received checks that a single message contains all the given fragments; the deviceId is
        // checked only as present.
        assertTrue(page.received("\"path\":\"deviceService\"", "\"isOnline\":true", "\"networkType\":\"wifi\"", "\"deviceId\":\""));
        assertTrue(page.received("\"path\":\"configurationService\"", "\"applicationID\":\"com.solvilia.dpstips.native_\"",
                "\"applicationVersion\":\"32.1.0\"", "\"adobeApplicationVersion\":\"32.1.0\""));

        // Library update: the folios arrive.
        transaction(page, "lib-1", "\"type\":\"LibraryUpdateTransaction\"");
        await(page, "\"path\":\"transactionManager._allTransactions['lib-1']\"", "\"state\":400");
        // The folio map update must add the SPRING product, which the folio ids below depend on.
        assertTrue(page.updated("\"path\":\"libraryService.folioMap\"", "\"add\":[", SPRING));
        LibraryModel model = AppGraph.get(LibraryModel.class);
        // Folio ids are looked up only after the library update, since the model has no folios
        // before it.
        String spring = folioId(model, SPRING);
        String summer = folioId(model, SUMMER);

        // Folio info, preview image, download, view.
        transaction(page, "lib-2", "\"type\":\"FolioInfoTransaction\",\"productId\":\"" + SPRING + "\"");
        await(page, "_allTransactions['lib-2']", "\"folios\":[\"" + spring + "\"]");
        transaction(page, "lib-3", "\"type\":\"PreviewImageTransaction\",\"folio\":\"" + spring
                + "\",\"isPortrait\":true,\"width\":300,\"height\":400");
        await(page, "_allTransactions['lib-3']", "\"previewImageURL\":");
        transaction(page, "lib-4", "\"type\":\"DownloadTransaction\",\"folio\":\"" + spring + "\"");
        await(page, "_allTransactions['lib-4']", "\"state\":400");
        // The download is checked twice: the transaction's own state, and the folio's state in the
        // library's folio map.
        await(page, "libraryService.folioMap['" + spring + "']", "\"state\":1000");
        transaction(page, "lib-5", "\"type\":\"ViewTransaction\",\"folio\":\"" + spring + "\"");
        await(page, "_allTransactions['lib-5']", "\"state\":400");
        // Viewing the downloaded folio starts the reader activity.
        Intent reader = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), reader.getComponent().getClassName());

        // A purchase from the library screen is taken on; the store (stand-in, unpaid) refuses it.
        transaction(page, "lib-6", "\"type\":\"PurchaseTransaction\",\"folio\":\"" + summer + "\"");
        // The purchase first reaches state 200, then the transaction is updated again with error
        // code -210.
        await(page, "_allTransactions['lib-6']", "\"state\":200");
        await(page, "_allTransactions['lib-6']", "\"error\":{\"code\":-210}");

        // Sign in and out.
        transaction(page, "lib-7", "\"type\":\"UserSigninTransaction\",\"username\":\"reader@example.com\",\"password\":\"tips-reader-1\"");
        // After sign-in the authentication service reports the user as authenticated with the user
        // name that was sent.
        await(page, "\"path\":\"authenticationService\"", "\"isUserAuthenticated\":true", "\"userName\":\"reader@example.com\"");
        transaction(page, "lib-8", "\"type\":\"UserSignoutTransaction\"");
        await(page, "\"path\":\"authenticationService\"", "\"isUserAuthenticated\":false");

        // Settings.
        page.action("LibraryAPIActions", "call", "settingsService", "{\"method\":\"displaySettingsDialog\"}");
        Intent settings = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void theBannerLoadsItsPageWithTheSameBridge() throws Exception {
        WebHost.publisherPages("banner/index.html");
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // With only a banner page, the activity uses the native library, and the banner's web view
        // hosts the page with the same bridge class.
        assertTrue(library.get().getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);
        final EntitlementBannerView banner = WebHost.find(library.get().getWindow().getDecorView(), EntitlementBannerView.class);
        assertEquals("file:///android_asset/banner/index.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.VISIBLE, banner.getVisibility());
        final WebHost.Page page = new WebHost.Page(banner);
        assertTrue(page.bridge() instanceof LibraryApiMediator);
        page.ready("LibraryAPIReady", "banner");
        // Before any sign-in the banner page is told no user is authenticated.
        Start.idleUntil(() -> page.received("\"path\":\"authenticationService\"", "\"isUserAuthenticated\":false"), 5000);
        assertTrue(page.received("\"path\":\"authenticationService\"", "\"isUserAuthenticated\":false"));

        // The banner's sign-in button: the sign-in dialog; once signed in the banner hides itself.
        page.action("LibraryAPIActions", "call", "authenticationService", "{\"method\":\"displaySignIn\"}");
        // The main looper is idled so the pending fragment transaction runs and the sign-in dialog
        // is added before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(library.get().getFragmentManager().findFragmentByTag("authDialog"));
        transaction(page, "banner-1", "\"type\":\"UserSigninTransaction\",\"username\":\"reader@example.com\",\"password\":\"tips-reader-1\"");
        await(page, "\"path\":\"authenticationService\"", "\"isUserAuthenticated\":true");
        // The banner hides itself once sign-in is reported, which may take more looper turns,
        // hence the wait.
        Start.idleUntil(() -> banner.getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void transactionsTheRulesForbidAreAnsweredWithRemove() throws Exception {
        WebHost.publisherPages("library/index.html");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        WebHost.Page page = new WebHost.Page(WebHost.find(library.getWindow().getDecorView(), HtmlLibraryView.class));
        page.ready("LibraryAPIReady", "lib");

        // One library-changing transaction at a time.
        page.action("LibraryAPIActions", "add", "transactionManager", "{\"id\":\"lib-1\",\"type\":\"LibraryUpdateTransaction\"}");
        // A second library update added while the first is still pending is answered with remove,
        // and the first is kept.
        page.action("LibraryAPIActions", "add", "transactionManager", "{\"id\":\"lib-2\",\"type\":\"LibraryUpdateTransaction\"}");
        assertTrue(page.updated("\"remove\":\"lib-2\""));
        assertFalse(page.updated("\"remove\":\"lib-1\""));
        // The kept transaction can still be started and completes as usual.
        page.action("LibraryAPIActions", "call", "transactionManager._allTransactions['lib-1']", "{\"method\":\"start\"}");
        await(page, "_allTransactions['lib-1']", "\"state\":400");

        // A folio the library does not have.
        page.action("LibraryAPIActions", "add", "transactionManager", "{\"id\":\"lib-3\",\"type\":\"DownloadTransaction\",\"folio\":\"none\"}");
        assertTrue(page.updated("\"remove\":\"lib-3\""));

        // A purchase while another screen is in front.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        String summer = folioId(AppGraph.get(LibraryModel.class), SUMMER);
        page.action("LibraryAPIActions", "add", "transactionManager", "{\"id\":\"lib-4\",\"type\":\"PurchaseTransaction\",\"folio\":\"" + summer + "\"}");
        assertTrue(page.updated("\"remove\":\"lib-4\""));
        // The refused purchase never starts, so the folio can still be purchased.
        assertTrue(AppGraph.get(LibraryModel.class).getFolios().get(summer).canPurchase());
    }

    private static final String SPRING = "com.solvilia.sample.spring";
    private static final String SUMMER = "com.solvilia.sample.summer";

    /**
     * Linear search by product id; an unknown id fails the test with an AssertionError naming it
     * instead of returning null.
     */
    private static String folioId(LibraryModel model, String productId) {
        for (Folio folio : model.getFolios().values()) {
            if (productId.equals(folio.getProductId())) {
                return folio.getId();
            }
        }
        throw new AssertionError("no folio " + productId);
    }

    /** Adds a transaction as the page does, then starts it. */
    private static void transaction(WebHost.Page page, String id, String fields) {
        // The page's two-step protocol: add registers the transaction under its id, and only the
        // following start call on _allTransactions runs it.
        page.action("LibraryAPIActions", "add", "transactionManager", "{\"id\":\"" + id + "\"," + fields + "}");
        page.action("LibraryAPIActions", "call", "transactionManager._allTransactions['" + id + "']", "{\"method\":\"start\"}");
    }

    private static void await(WebHost.Page page, String... parts) throws Exception {
        // The limit of 30000 is longer than the 5000 used elsewhere, since these waits cover whole
        // transactions such as a download.
        Start.idleUntil(() -> page.updated(parts), 30000);

        // The check is repeated after the wait so an unmet wait fails, with the expected fragments
        // as the failure message.
        assertTrue(Arrays.toString(parts), page.updated(parts));
    }
}
