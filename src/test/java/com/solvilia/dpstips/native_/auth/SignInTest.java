/*
 * Checks sign-in and sign-out through the library screen that BuyerScreen opens. It covers the
 * dialog's checks and links, failed and successful sign-ins, sign-out, the queued authenticate and
 * reregister calls, the device ticket stored in "EntitlementPrefs", a sign-in during a running
 * sync, and one attempted offline. Results are read from the library model and from what the
 * server reports for the paid folio. Its entitlement type is "integrator" while signed in, and
 * none is returned after sign-out. Two tests change the outside world by stopping the server or
 * holding the billing call, and restore or release it before they end.
 */
package com.solvilia.dpstips.native_.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.entitlement.Entitlement;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.testing.BuyerScreen;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in through the dialog, signing out from the menu, and the device ticket. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends HostedTest {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The preferences file the entitlement code keeps its ticket and queued-call flags in, read
     * directly so tests can check what is stored.
     */
    private static SharedPreferences entitlementPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    }

    /** The dialog's text view with this id, which must show. */
    private static TextView shown(DialogFragment dialog, int id) {
        // Looks the view up in the dialog's window and asserts it is shown, so a hidden link or
        // status line fails here.
        TextView view = (TextView) dialog.getDialog().getWindow().getDecorView().findViewById(id);
        assertTrue(view.isShown());
        return view;
    }

    /** The server's entitlement type of the paid folio for the app's ticket (integrator while signed in). */
    private static String paidEntitlement(BuyerScreen screen) throws Exception {
        // Asks for the paid product's entitlements only; an empty answer becomes null, as after
        // sign-out.
        List<Entitlement> entitlements = screen.entitlements.getEntitlements(Collections.singletonList(BuyerScreen.PAID_PRODUCT));
        return entitlements.isEmpty() ? null : entitlements.get(0).type;
    }

    @Test
    public void theDialogRefusesWhatIsMissingOrWrongAndSignsInTheRightAccount() throws Exception {
        final BuyerScreen screen = BuyerScreen.open();
        assertEquals(string(R.string.action_sign_in), screen.menuItem(R.id.menu_sign_in).getTitle().toString());
        final DialogFragment dialog = screen.openSignIn();
        // the shipped settings' two links show and open their pages in the browser
        shown(dialog, R.id.forgot_password).performClick();
        assertEquals("http://127.0.0.1:18080/pages/forgot-password.html",
                shadowOf(screen.activity).getNextStartedActivity().getDataString());
        shown(dialog, R.id.create_account).performClick();
        assertEquals("http://127.0.0.1:18080/pages/create-account.html",
                shadowOf(screen.activity).getNextStartedActivity().getDataString());

        // The status is read right away, with no wait, for both checks; the username is checked
        // before the password.
        BuyerScreen.submit(dialog, "", "");
        assertEquals(string(R.string.check_username), shown(dialog, R.id.status).getText().toString());
        BuyerScreen.submit(dialog, BuyerScreen.USER, "");
        assertEquals(string(R.string.check_password), BuyerScreen.status(dialog));

        // A wrong password goes to the server; the status fills in asynchronously, the dialog
        // stays open and the model stays signed out.
        BuyerScreen.submit(dialog, BuyerScreen.USER, "not-the-password");
        Start.idleUntil(() -> BuyerScreen.status(dialog).length() > 0, 20000);
        assertEquals(string(R.string.off_network_sign_in_failed), shown(dialog, R.id.status).getText().toString());
        assertFalse(screen.model.isSignedIn());
        assertTrue(dialog.getDialog().isShowing());

        BuyerScreen.submit(dialog, BuyerScreen.USER, BuyerScreen.PASSWORD);
        // Success is seen once the model reports signed in and the fragment's dialog is gone.
        Start.idleUntil(() -> screen.model.isSignedIn() && dialog.getDialog() == null, 20000);
        screen.idle();

        assertTrue(screen.model.isSignedIn());
        assertNull(screen.activity.getFragmentManager().findFragmentByTag("authDialog"));
        assertEquals(string(R.string.action_sign_out), screen.menuItem(R.id.menu_sign_in).getTitle().toString());
        // Signed in, the server reports the paid folio as integrator-entitled and the folio
        // becomes downloadable.
        assertEquals("integrator", paidEntitlement(screen));
        assertTrue(screen.paidFolio().canDownload());
    }

    @Test
    public void signingOutFromTheMenuEndsTheSignInHereAndOnTheServer() throws Exception {
        final BuyerScreen screen = BuyerScreen.open();
        screen.signIn();

        // When signed in, the same menu item signs out.
        screen.tapMenu(R.id.menu_sign_in);
        Start.idleUntil(() -> !screen.model.isSignedIn(), 20000);
        screen.idle();

        assertFalse(screen.model.isSignedIn());
        assertEquals(string(R.string.action_sign_in), screen.menuItem(R.id.menu_sign_in).getTitle().toString());
        // No sign-out may be left queued, so it reached the server; the paid folio then loses its
        // entitlement and shows Buy again.
        assertFalse(entitlementPrefs().getBoolean("entitlementLogoutQueued", false));
        assertNull(paidEntitlement(screen));
        assertFalse(screen.paidFolio().canDownload());
        assertTrue(screen.texts().contains("Buy"));
    }

    @Test
    public void aQueuedSignInIsSentOnceAndAFailedReregistrationKeepsTheTicket() throws Exception {
        BuyerScreen screen = BuyerScreen.open();
        screen.signIn();

        // the queued sign-in is sent again with the ticket call and then cleared
        screen.entitlements.queueAuthenticate();
        assertNotNull(screen.entitlements.getTicket());
        assertTrue(screen.model.isSignedIn());
        assertFalse(entitlementPrefs().getBoolean("entitlementAuthenticateQueued", true));

        // with the server away, a queued reregistration fails: the ticket stays and it is tried again later
        String ticket = screen.entitlements.getTicket();
        screen.entitlements.queueReregisterDevice();
        // With the server stopped the queued reregistration cannot succeed, yet the old ticket
        // comes back; finally starts the server again so later tests still have it.
        StandInServer.stop();
        try {
            assertEquals(ticket, screen.entitlements.getTicket());
        } finally {
            startStandIn();
        }
        // The reregistration flag stays set, so it is tried again later.
        assertTrue(entitlementPrefs().getBoolean("entitlementReregisterQueued", false));
    }

    @Test
    public void theDeviceTicketIsRegisteredOnFirstUseAndKept() throws Exception {
        // A fresh install has no stored ticket; opening the screen stores one.
        assertNull(entitlementPrefs().getString("entitlementTicket", null));

        BuyerScreen screen = BuyerScreen.open();

        String ticket = entitlementPrefs().getString("entitlementTicket", null);
        assertNotNull("the library sync registered the device", ticket);
        // Kept: later calls use it, and the server knows it (an entitlement call with it is answered).
        assertNotNull(screen.entitlements.getEntitlements());
        assertEquals(ticket, screen.entitlements.getTicket());
    }

    @Test
    public void aSignInDuringALibrarySyncWaitsForItThenSignsIn() throws Exception {
        // A Play store whose purchase listing the test can hold, which holds a library sync at that step.
        final CountDownLatch release = new CountDownLatch(1);
        // hold stays false while the screen opens so the first sync passes; it is set before the
        // second sync, which then blocks in getPurchases until release is counted down or 20
        // seconds pass.
        final AtomicBoolean hold = new AtomicBoolean();
        StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                try {
                    if (hold.get()) {
                        release.await(20, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the call still returns purchases and the
                    // caller can see the interrupt.
                    Thread.currentThread().interrupt();
                }
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        };
        final BuyerScreen screen = BuyerScreen.open(store);
        hold.set(true);
        // update() starts a sync that stops at the held purchase listing; null would mean no sync
        // started.
        LibraryUpdate sync = screen.model.update();
        assertNotNull(sync);

        final DialogFragment dialog = screen.openSignIn();
        BuyerScreen.submit(dialog, BuyerScreen.USER, BuyerScreen.PASSWORD);
        Start.idleUntil(() -> false, 200);
        // The sync is still the current operation, so the sign-in has not run yet; a progress
        // dialog under "AuthProgressDialog" shows while it waits.
        assertSame(sync, screen.model.getCurrentStateChangingOperation());
        assertNotNull(screen.activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));

        // A long sync sees garbage collections: the sign-in waiting for it must survive them.
        System.gc();
        // Releasing the listing lets the sync finish, after which the waiting sign-in runs and
        // closes the dialog.
        release.countDown();
        Start.idleUntil(() -> screen.model.isSignedIn() && dialog.getDialog() == null, 20000);

        assertTrue(screen.model.isSignedIn());
        assertNull(dialog.getDialog());
    }

    @Test
    public void offlineTheDialogSaysSoAndStartsNoSignIn() throws Exception {
        final BuyerScreen screen = BuyerScreen.open();
        final DialogFragment dialog = screen.openSignIn();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network; the connectivity broadcast tells listeners registered for the change
        // before the submit.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        BuyerScreen.submit(dialog, BuyerScreen.USER, BuyerScreen.PASSWORD);
        Start.idleUntil(() -> false, 300);

        // The dialog shows the network message, no operation starts, the user stays signed out and
        // no progress dialog appears.
        assertEquals(string(R.string.check_network), BuyerScreen.status(dialog));
        assertNull(screen.model.getCurrentStateChangingOperation());
        assertFalse(screen.model.isSignedIn());
        assertNull(screen.activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
    }
}
