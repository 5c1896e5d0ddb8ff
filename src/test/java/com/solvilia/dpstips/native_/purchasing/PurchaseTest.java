package com.solvilia.dpstips.native_.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.StandInBillingService;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.entitlement.Entitlement;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Subscription;
import com.solvilia.dpstips.native_.testing.BuyerScreen;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.start.Start;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Buying a paid folio from its cover and subscribing from the menu, through the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends HostedTest {

    private static final String SUBSCRIPTION = "com.solvilia.dpstips.subscription.monthly";

    /** What the entitlement server says the device's ticket is entitled to for a product, or null. */
    private static String serverEntitlement(BuyerScreen screen, String productId) throws Exception {
        // Asks the entitlement service about this one product and returns the type of the first
        // entry whose productId matches, or null when none does; this checks the server's view,
        // apart from the folio's local state.
        List<Entitlement> entitlements = screen.entitlements.getEntitlements(Collections.singletonList(productId));
        for (Entitlement entitlement : entitlements) {
            if (productId.equals(entitlement.productId)) {
                return entitlement.type;
            }
        }
        return null;
    }

    @Test
    public void buyingWhileTheStoreAnswersUnpaidLeavesTheFolioLockedWithAnAlert() throws Exception {
        BuyerScreen screen = BuyerScreen.open();
        final Folio folio = screen.paidFolio();
        assertTrue(folio.canPurchase());

        screen.button("Buy").performClick();
        final String alert = RuntimeEnvironment.getApplication().getString(R.string.alert_library_billing_unavailable);
        // Both conditions are needed: the alert can show before the folio's buy operation has
        // ended, and asserting at that point would race it. The wait gives up after 20000 ms.
        Start.idleUntil(() -> alert.equals(BuyerScreen.alertMessage()) && folio.getCurrentStateChangingOperation() == null, 20000);

        assertEquals(alert, BuyerScreen.alertMessage());
        assertTrue(folio.canPurchase());
        assertFalse(folio.canDownload());
        assertTrue(screen.texts().contains("Buy"));
        // When the store answers unpaid, no entitlement reaches the server.
        assertNull(serverEntitlement(screen, BuyerScreen.PAID_PRODUCT));
    }

    @Test
    public void buyingAPaidFolioRegistersTheReceiptAndMakesItDownloadable() throws Exception {
        StandInBillingService.paid = true;
        BuyerScreen screen = BuyerScreen.open();
        final Folio folio = screen.paidFolio();

        screen.button("Buy").performClick();
        // Plays Play's purchase screen and hands its RESULT_OK answer back to the activity.
        screen.answerPurchaseScreen();
        Start.idleUntil(() -> folio.canDownload() && folio.getCurrentStateChangingOperation() == null, 20000);

        // The entitlement comes from the registered receipt, and the server agrees with it.
        assertEquals("receipt", folio.getEntitlementType());
        assertTrue(folio.canDownload());
        assertFalse(screen.texts().contains("Buy"));
        assertEquals("receipt", serverEntitlement(screen, BuyerScreen.PAID_PRODUCT));
    }

    @Test
    public void subscribingFromTheMenuRegistersTheSubscriptionAndKeepsIt() throws Exception {
        StandInBillingService.paid = true;
        BuyerScreen screen = BuyerScreen.open();
        screen.billing.list(SUBSCRIPTION, "subs", "$4.99", 4990000L, "USD", "Monthly");
        assertTrue(screen.menuItem(R.id.menu_subscribe).isVisible());

        screen.tapMenu(R.id.menu_subscribe);
        screen.answerPurchaseScreen();
        // Waits only until the model reports a subscription; the idle() that follows lets the
        // library update run as well.
        Start.idleUntil(screen.model::isCurrentlySubscribed, 20000);
        // The library update that follows a subscription reads Play's receipts again: the subscription stays.
        screen.idle();

        assertTrue(screen.model.isCurrentlySubscribed());
        assertEquals(1, screen.model.getSubscriptions().size());
        // Exactly one Subscription row is stored, so re-reading Play's receipts did not add a
        // duplicate.
        assertEquals(1, Subscription.getDao().countOf());
        assertFalse(screen.menuItem(R.id.menu_subscribe).isVisible());
        // The subscription alone entitles the paid folio: the server reports type subscription for
        // it, and the folio becomes downloadable without a receipt.
        assertEquals("subscription", serverEntitlement(screen, BuyerScreen.PAID_PRODUCT));
        assertTrue(screen.paidFolio().canDownload());
    }

    @Test
    public void aPurchaseScreenTheUserLeavesEntitlesNothing() throws Exception {
        StandInBillingService.paid = true;
        BuyerScreen screen = BuyerScreen.open();
        final Folio folio = screen.paidFolio();

        screen.button("Buy").performClick();
        // Answers with RESULT_CANCELED and no data, as Back on Play's screen does.
        screen.leavePurchaseScreen();
        Start.idleUntil(() -> folio.getCurrentStateChangingOperation() == null, 20000);

        assertTrue(folio.canPurchase());
        assertFalse(folio.canDownload());
        assertTrue(screen.texts().contains("Buy"));
        assertNull(serverEntitlement(screen, BuyerScreen.PAID_PRODUCT));
    }

    @Test
    public void aPurchaseTheStoreAlreadyHoldsIsRegisteredAtTheLibrarySync() throws Exception {
        // Bought earlier on this Play account (another install): Play holds the receipt, the app has none.
        StandInBillingService.paid = true;
        // The store holds a completed inapp purchase of the paid product before the app ever binds
        // to it; holding needs paid to be set first.
        StandInBillingService store = BuyerScreen.holding(BuyerScreen.PAID_PRODUCT);

        // No Buy tap follows: open() waits for the library sync, and that sync alone must register
        // Play's receipt with the server.
        BuyerScreen screen = BuyerScreen.open(store);

        Folio folio = screen.paidFolio();
        assertEquals("receipt", folio.getEntitlementType());
        assertTrue(folio.canDownload());
        assertEquals("receipt", serverEntitlement(screen, BuyerScreen.PAID_PRODUCT));
    }
}
