/*
 * Checks that the entitlement banner over the cover grid appears only when the publisher's page is
 * supplied, and that it follows the sign-in state. The tests keep one order: register the asset
 * page with WebHost.publisherPages, change any setting, and only then open the BuyerScreen.
 * Asynchronous changes are awaited with Start.idleUntil, which runs the main looper until a
 * condition holds or the timeout ends.
 */
package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.jsapi.WebHost;
import com.solvilia.dpstips.native_.testing.BuyerScreen;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.start.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The entitlement banner over the native cover grid. Its page (assets/banner/index.html) is the
 * publisher's and the app ships none, so a test adds one as a publisher's asset package (WebHost.publisherPages).
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementBannerTest extends HostedTest {

    /**
     * Searches the cover grid's view tree for the banner view; the last test expects null from it
     * when no page was registered.
     */
    private static EntitlementBannerView banner(BuyerScreen screen) {
        return WebHost.find(screen.activity.findViewById(R.id.coverGridView), EntitlementBannerView.class);
    }

    @Test
    public void theBannerShowsWhileSignedOutAndHidesOnSignIn() throws Exception {
        WebHost.publisherPages("banner/index.html");
        final BuyerScreen screen = BuyerScreen.open();
        final EntitlementBannerView banner = banner(screen);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner loads the publisher's page from the app assets under the same relative path
        // that was registered.
        assertEquals("file:///android_asset/banner/index.html", shadowOf(banner).getLastLoadedUrl());

        screen.signIn();
        // Sign-in reaches the banner asynchronously, so the looper runs until the banner is
        // hidden, for up to five seconds.
        Start.idleUntil(() -> banner.getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, banner.getVisibility());

        // The same menu item signs out while signed in; the wait below expects the signed-out
        // state and the banner visible again.
        screen.tapMenu(R.id.menu_sign_in);
        Start.idleUntil(() -> !screen.model.isSignedIn() && banner.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // signed in and out again before the screen has caught up: the banner stays
        screen.entitlements.authenticate(BuyerScreen.USER, BuyerScreen.PASSWORD, null);
        screen.entitlements.logout();
        // A condition that never holds runs the looper for the full 300 ms, so the queued sign-in
        // and sign-out both get handled.
        Start.idleUntil(() -> false, 300);
        assertFalse(screen.model.isSignedIn());
        // isShown also needs every ancestor to be visible, so the banner must be on screen and not
        // just flagged visible.
        assertTrue(banner.isShown());
    }

    @Test
    public void withAutoHideOffTheBannerStaysAfterSignIn() throws Exception {
        WebHost.publisherPages("banner/index.html");
        // The setting is read when the screen is built, so it must change before BuyerScreen.open.
        LibraryHost.setting("AutoHideEntitlementBanner", "false");
        BuyerScreen screen = BuyerScreen.open();

        screen.signIn();
        Start.idleUntil(() -> false, 300);

        assertEquals(View.VISIBLE, banner(screen).getVisibility());
    }

    @Test
    public void withoutThePublishersPageThereIsNoBanner() throws Exception {
        BuyerScreen screen = BuyerScreen.open();

        assertNull(banner(screen));
    }
}
