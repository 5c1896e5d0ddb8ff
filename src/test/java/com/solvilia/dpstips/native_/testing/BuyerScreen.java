package com.solvilia.dpstips.native_.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.stubs.start.Start;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test support for sign-in and buying: the library screen (LibraryActivity, native library) on a device whose Play
 * billing stand-in the test holds, driven as a user drives it: menu items, the sign-in dialog, cover buttons and
 * Play's purchase screen. LibraryModel and EntitlementService are the app's own singletons from its graph (AppGraph).
 */
public final class BuyerScreen
{
    /** The one account the sign-in stand-in accepts (stubs/data/server.properties). */
    public static final String USER = "reader@example.com";
    public static final String PASSWORD = "tips-reader-1";
    /** The paid folio of the stand-in's data (stubs/data/folios/paid-summer). */
    public static final String PAID_PRODUCT = "com.solvilia.sample.summer";

    public final LibraryActivity activity;
    public final StandInBillingService billing;
    public final LibraryModel model;
    public final EntitlementService entitlements;
    private ShadowActivity.IntentSenderRequest _answered;

    private BuyerScreen(LibraryActivity activity, StandInBillingService billing)
    {
        this.activity = activity;
        this.billing = billing;
        this.model = AppGraph.get(LibraryModel.class);
        this.entitlements = AppGraph.get(EntitlementService.class);
    }

    /** On the device (HostedTest's), a Play billing stand-in the test holds, then the library screen, synced. */
    public static BuyerScreen open() throws InterruptedException
    {
        return open(new StandInBillingService(RuntimeEnvironment.getApplication()));
    }

    public static BuyerScreen open(StandInBillingService billing) throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
                StandInBillingService.COMPONENT, billing);
        final BuyerScreen screen = new BuyerScreen(Robolectric.buildActivity(LibraryActivity.class).setup().get(), billing);
        Start.idleUntil(() -> screen.model.getFolios().size() > 1, 20000);
        screen.idle();
        assertTrue("the library lists the folios", screen.model.getFolios().size() > 1);
        return screen;
    }

    /** A Play store (paid must be set) that holds an earlier purchase of this app's one-off product. */
    public static StandInBillingService holding(String productId)
    {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService billing = new StandInBillingService(app);
        billing.getBuyIntent(3, app.getPackageName(), productId, "inapp", "");
        billing.answerPurchaseScreen();
        return billing;
    }

    /** Runs the main looper until no library-wide operation runs, at most 20 s. */
    public void idle() throws InterruptedException
    {
        Start.idleUntil(() -> model.getCurrentStateChangingOperation() == null, 20000);
        Start.idleUntil(() -> false, 200);
    }

    public View root()
    {
        return activity.getWindow().getDecorView();
    }

    public List<String> texts()
    {
        List<String> texts = new ArrayList<String>();
        Start.visibleTexts(root(), texts);
        return texts;
    }

    public MenuItem menuItem(int id)
    {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Taps a shown menu item (the library's handlers answer false even for items they handle). */
    public void tapMenu(int id)
    {
        MenuItem item = menuItem(id);
        assertTrue("menu item " + id + " shown", item != null && item.isVisible());
        shadowOf(activity).clickMenuItem(id);
    }

    public Folio paidFolio()
    {
        for (Folio folio : model.getFolios().values())
        {
            if (PAID_PRODUCT.equals(folio.getProductId()))
            {
                return folio;
            }
        }
        throw new AssertionError("no paid folio in the library");
    }

    /** The visible button with this text (a cover's Buy, Download...). */
    public Button button(String text)
    {
        Button button = button(root(), text);
        assertNotNull("a visible " + text + " button", button);
        return button;
    }

    private static Button button(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
        {
            return (Button) view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                Button found = button(group.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    // --- the sign-in dialog -------------------------------------------------------------------------------------------

    /** The sign-in dialog the menu's Sign In opens. */
    public DialogFragment openSignIn() throws InterruptedException
    {
        tapMenu(R.id.menu_sign_in);
        Start.idleUntil(() -> false, 100);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
        assertNotNull("the sign-in dialog shows", dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /** Types the user name and password into the dialog and taps its done button. */
    public static void submit(DialogFragment dialog, String user, String password) throws InterruptedException
    {
        View view = dialog.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.userId)).setText(user);
        ((EditText) view.findViewById(R.id.password)).setText(password);
        // The dialog's error-clearing watchers are removed in posted tasks.
        Start.idleUntil(() -> false, 0);
        view.findViewById(R.id.done_button).performClick();
    }

    /** The dialog's status line (its error messages). */
    public static String status(DialogFragment dialog)
    {
        return ((TextView) dialog.getDialog().getWindow().getDecorView().findViewById(R.id.status)).getText().toString();
    }

    /** Signs in through the dialog and waits until the dialog has closed and the library has synced. */
    public void signIn() throws InterruptedException
    {
        final DialogFragment dialog = openSignIn();
        submit(dialog, USER, PASSWORD);
        Start.idleUntil(() -> model.isSignedIn() && dialog.getDialog() == null, 20000);
        idle();
    }

    // --- Play's purchase screen ---------------------------------------------------------------------------------------

    private ShadowActivity.IntentSenderRequest awaitPurchaseScreen() throws InterruptedException
    {
        final ShadowActivity shadow = shadowOf(activity);
        Start.idleUntil(() -> shadow.getLastIntentSenderRequest() != _answered, 20000);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        assertTrue("Play's purchase screen was started", request != null && request != _answered);
        _answered = request;
        return request;
    }

    /** Waits for the app to start Play's purchase screen, plays it (it pays when the store is paid) and hands back its answer. */
    public void answerPurchaseScreen() throws InterruptedException
    {
        ShadowActivity.IntentSenderRequest request = awaitPurchaseScreen();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, billing.answerPurchaseScreen());
        Start.idleUntil(() -> false, 200);
    }

    /** Waits for Play's purchase screen, then leaves it with Back, as a user who does not buy. */
    public void leavePurchaseScreen() throws InterruptedException
    {
        ShadowActivity.IntentSenderRequest request = awaitPurchaseScreen();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        Start.idleUntil(() -> false, 200);
    }

    /** The message of the AlertDialog shown last, if it still shows; else null. */
    public static String alertMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }
}
