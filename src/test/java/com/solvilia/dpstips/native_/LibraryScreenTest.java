/*
 * Drives LibraryActivity under Robolectric and checks its library screen: one cover per folio
 * after the first sync, the options menu, a question before syncing on a mobile network, the
 * usage-tracking prompt and what keeps it away, and sign-out after an expired ticket. Each test
 * opens the activity through open(), which keeps the controller in _controller so leaveAndReturn()
 * can take that same instance through a stop and restart. Helpers walk the window's view tree to
 * find visible CoverViews and texts. Other helpers search the dialogs Robolectric records as shown
 * for one containing a given string resource. The model and entitlement service come from the test
 * graph through get(...).
 */
package com.solvilia.dpstips.native_;

import static com.solvilia.dpstips.native_.testing.AppGraph.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.library.CoverView;
import com.solvilia.dpstips.native_.library.LibraryHost;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The native library screen as LibraryActivity shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreenTest extends HostedTest
{
    /**
     * Controller of the activity last opened; leaveAndReturn depends on open() having run earlier
     * in the same test, or this is null.
     */
    private ActivityController<LibraryActivity> _controller;

    /**
     * setup() takes the activity through create, start and resume; the idle condition that follows
     * never holds, so the call is only a timed wait letting queued work run before the activity is
     * returned.
     */
    private LibraryActivity open() throws InterruptedException
    {
        _controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        Start.idleUntil(() -> false, 300);
        return _controller.get();
    }

    /** The user leaves the screen and comes back to it. */
    private void leaveAndReturn() throws InterruptedException
    {
        // Pause and stop, then restart, start and resume, the order Android uses when the user
        // comes back, so the return path runs on the same activity rather than a new one.
        _controller.pause().stop().restart().start().resume();
        Start.idleUntil(() -> false, 300);
    }

    private static void signIn(LibraryActivity activity) throws InterruptedException
    {
        // Waits until no state-changing operation, such as the first sync, is running before
        // signing in.
        Start.idleUntil(() -> get(LibraryModel.class).getCurrentStateChangingOperation() == null, 20000);
        // Signs in with a fixed test account, waits on what signIn returns, then checks that the
        // model reports signed in.
        LibraryHost.await(activity.signIn("reader@example.com", "tips-reader-1"));
        assertTrue(get(LibraryModel.class).isSignedIn());
    }

    /**
     * Collects visible CoverViews depth first into out and returns out. A visible cover is added
     * and not searched further; a hidden cover drops to the ViewGroup branch if it is one. Only
     * each view's own visibility is checked, so a visible cover under a hidden parent is still
     * counted.
     */
    private static List<CoverView> covers(View view, List<CoverView> out)
    {
        if (view instanceof CoverView && view.getVisibility() == View.VISIBLE)
        {
            out.add((CoverView) view);
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                covers(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Texts of the views under view, as Start.visibleTexts gathers them into a fresh list.
     */
    private static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        Start.visibleTexts(view, texts);
        return texts;
    }

    /**
     * Polls up to 20000 until exactly count visible covers are present, then collects again; if
     * the wait runs out the list may hold another number, which the callers' assertions catch.
     */
    private static List<CoverView> awaitCovers(LibraryActivity activity, int count) throws InterruptedException
    {
        // The decor view is the root of the whole window, so covers anywhere in the activity's
        // layout are found.
        View root = activity.getWindow().getDecorView();
        Start.idleUntil(() -> covers(root, new ArrayList<CoverView>()).size() == count, 20000);
        return covers(root, new ArrayList<CoverView>());
    }

    /** The dialogs on screen now, by their texts. */
    private static List<Dialog> shownDialogs()
    {
        List<Dialog> dialogs = new ArrayList<Dialog>();
        // Robolectric keeps every dialog ever shown; isShowing filters out dismissed ones so only
        // dialogs on screen now are returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing())
            {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the first showing dialog with one text equal to the given string resource, or null
     * when none has it; tests use null to prove a prompt is absent.
     */
    private static Dialog dialogSaying(int stringId)
    {
        for (Dialog dialog : shownDialogs())
        {
            if (texts(dialog.getWindow().getDecorView()).contains(string(stringId)))
            {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void theScreenOpensSyncsAndShowsACoverPerFolio() throws Exception
    {
        LibraryActivity activity = open();
        // Two folios are expected from the sync, one free and one priced, as the assertion below
        // spells out.
        List<CoverView> covers = awaitCovers(activity, 2);
        assertEquals(2, covers.size());
        List<String> seen = new ArrayList<String>();
        for (CoverView cover : covers)
        {
            ImageView preview = (ImageView) cover.findViewById(R.id.cover_preview);
            // Previews can arrive after the cover itself, so each cover waits for its own drawable
            // before its texts are read.
            Start.idleUntil(() -> preview.getDrawable() != null, 10000);
            assertNotNull("the cover shows its preview", preview.getDrawable());
            // Joins title, state and action text per cover so the whole screen compares as one
            // string; the order is the covers' depth-first order in the view tree.
            seen.add(((TextView) cover.findViewById(R.id.cover_title)).getText() + " / "
                    + ((TextView) cover.findViewById(R.id.cover_state)).getText() + " / "
                    + ((TextView) cover.findViewById(R.id.cover_action_button)).getText());
        }
        assertEquals("[Solvilia Tips / Free / Download, Solvilia Tips / $0.99 / Buy]", seen.toString());
        // the shipped settings ask for the usage-tracking prompt
        assertNotNull(dialogSaying(R.string.enable_usage_analytics_title));
    }

    @Test
    public void theMenuItemsDoWhatTheFragmentSays() throws Exception
    {
        LibraryActivity activity = open();
        // A RoboMenu lets the test call the panel callbacks directly: create fills the menu,
        // prepare sets the titles that depend on sign-in state.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        List<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++)
        {
            items.add(menu.getItem(i).getItemId());
        }
        assertTrue(items.contains(R.id.menu_sign_in));
        assertTrue(items.contains(R.id.menu_privacy));
        assertTrue(items.contains(R.id.menu_help));
        assertFalse("refresh is removed in every configuration", items.contains(R.id.menu_refresh_library));
        assertEquals(string(R.string.action_sign_in), menu.findItem(R.id.menu_sign_in).getTitle().toString());

        // privacy: the policy page opens in the device's browser
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_privacy));
        // The privacy item starts a VIEW intent for the policy page instead of showing it inside
        // the app.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/pages/privacy.html", browser.getDataString());

        // help/about: the help text with the version
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_help));
        Start.idleUntil(() -> false, 200);
        // The help dialog is taken as the last one still showing, because the usage prompt raised
        // on opening may still be up as well.
        String about = String.valueOf(texts(((AlertDialog) shownDialogs().get(shownDialogs().size() - 1)).getWindow().getDecorView()));
        assertTrue(about, about.contains(string(R.string.app_help)));

        // sign in: the sign-in dialog
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_sign_in));
        Start.idleUntil(() -> false, 200);
        // The sign-in item adds the dialog fragment under the tag "authDialog".
        assertNotNull(activity.getFragmentManager().findFragmentByTag("authDialog"));

        // signed in, the same item signs out
        signIn(activity);
        // Prepare runs again after sign-in so the title is recomputed; the same item id now reads
        // as sign-out.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals(string(R.string.action_sign_out), menu.findItem(R.id.menu_sign_in).getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_sign_in));
        // Sign-out completes asynchronously, so the test polls the model until it reports signed
        // out.
        Start.idleUntil(() -> !get(LibraryModel.class).isSignedIn(), 20000);
        assertFalse(get(LibraryModel.class).isSignedIn());
    }

    @Test
    public void onAMeteredNetworkAnEmptyLibraryAsksBeforeSyncing() throws Exception
    {
        // Sets a connected mobile network (TYPE_MOBILE) before the activity opens, so the first
        // sync already sees it.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        LibraryActivity activity = open();

        AlertDialog ask = (AlertDialog) dialogSaying(R.string.library_model_metered_alert_dialog_title);
        assertNotNull("asks before syncing", ask);
        // A one-second wait shows the sync does not start on its own while the question is open:
        // the folio list stays empty.
        Start.idleUntil(() -> false, 1000);
        assertTrue("no sync before the answer", get(LibraryModel.class).getFolios().isEmpty());

        // Answering yes lets the sync go ahead, after which both covers appear.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, awaitCovers(activity, 2).size());
    }

    @Test
    public void theUsageTrackingPromptStaysAwayWhenItsSettingsDoNotAskForIt() throws Exception
    {
        // Set before open() so the activity reads it on its first start.
        LibraryHost.setting("Analytics/ShowOptInDialog", "false");
        open();
        assertNull(dialogSaying(R.string.enable_usage_analytics_title));
    }

    @Test
    public void anAnsweredUsagePromptDoesNotComeBack() throws Exception
    {
        open();
        AlertDialog prompt = (AlertDialog) dialogSaying(R.string.enable_usage_analytics_title);
        // A positive answer closes the prompt; it must then be gone from the showing dialogs.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idleUntil(() -> false, 200);
        assertNull(dialogSaying(R.string.enable_usage_analytics_title));

        // After a stop and restart the screen is checked again: the answer must have been kept so
        // the prompt is not raised a second time.
        leaveAndReturn();
        assertNull("answered once, asked no more", dialogSaying(R.string.enable_usage_analytics_title));
    }

    @Test
    public void anExpiredTicketSignsTheUserOutAtTheNextSync() throws Exception
    {
        LibraryActivity activity = open();
        awaitCovers(activity, 2);
        signIn(activity);
        // Waits for operations started by the sign-in to end, so the ticket read next is the one
        // the app is using.
        Start.idleUntil(() -> get(LibraryModel.class).getCurrentStateChangingOperation() == null, 20000);
        // Marks the device's current ticket expired on the server; the app learns of it only at
        // its next server call.
        StandInServer.expireTicket(get(EntitlementService.class).getTicket());
        // Coming back to the screen starts that next sync, whose refusal signs the user out.
        leaveAndReturn();
        Start.idleUntil(() -> !get(LibraryModel.class).isSignedIn(), 20000);
        assertFalse(get(LibraryModel.class).isSignedIn());
    }

    @Test
    public void withNoAccountIdTheInfoViewShowsWhileSignedOut() throws Exception
    {
        // With AccountId set to null before opening, the static info view must be visible while
        // signed out.
        LibraryHost.setting("AccountId", null);
        LibraryActivity activity = open();
        View info = activity.findViewById(R.id.library_static_info_view);
        assertNotNull(info);
        assertEquals(View.VISIBLE, info.getVisibility());
    }
}
