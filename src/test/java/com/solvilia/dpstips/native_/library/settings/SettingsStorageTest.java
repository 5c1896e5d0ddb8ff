/*
 * Drives the settings screen under Robolectric with fake removable cards. A ContextImpl shadow
 * adds the dirs in a static list to getExternalFilesDirs, and device() fills that list with one
 * dir per card, each in the mount state given. Tests open SettingsActivity, either from the
 * library menu's started intent or from an empty intent. They tap preferences and selector rows
 * through their ListViews, then check the stored volume choice, preference summaries, the
 * analytics tracker and where a download lands. Unplugging a card is simulated by clearing the
 * static list and then broadcasting ACTION_MEDIA_UNMOUNTED.
 */
package com.solvilia.dpstips.native_.library.settings;

import static com.solvilia.dpstips.native_.testing.AppGraph.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.library.LibraryHost;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Settings and storage location: the screen opens from the library menu, the analytics preference follows
 * Analytics/ShowOptInDialog and feeds the tracker, and a removable card is listed, chosen and used by the next
 * download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsStorageTest.ShadowCardContext.class)
public class SettingsStorageTest extends HostedTest {

    /** Robolectric gives one external files dir; a device with a card gives one per volume. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowCardContext extends ShadowContextImpl {
        /**
         * Static, so device() can fill it without a handle on the shadow instance. device() clears
         * it first, so cards from one test do not carry into the next.
         */
        static final List<File> cards = new ArrayList<File>();

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            List<File> dirs = new ArrayList<File>();
            // Robolectric's single external dir comes first and the cards follow, so card i
            // appears at position i + 1. The selector lists internal storage, then the cards, in
            // this order.
            dirs.add(super.getExternalFilesDir(type));
            dirs.addAll(cards);
            return dirs.toArray(new File[0]);
        }
    }

    /** Mounted internal storage plus, per state given, one card dir in that state. */
    private static List<File> device(String... cardStates) throws Exception {
        Start.device();
        ShadowCardContext.cards.clear();
        for (int i = 0; i < cardStates.length; i++) {
            // Each card gets its own added external dir with the app's files path inside it;
            // mkdirs makes it exist before its state is set.
            File card = new File(ShadowEnvironment.addExternalDir("card" + i), "Android/data/com.solvilia.dpstips.native_/files");
            card.mkdirs();
            // The state is set per directory. For example, MEDIA_MOUNTED_READ_ONLY makes the
            // second card in the first test show as "Not writable".
            ShadowEnvironment.setExternalStorageState(card, cardStates[i]);
            ShadowCardContext.cards.add(card);
        }
        // A copy is returned, so a test still holds its card File after ShadowCardContext.cards is
        // cleared, as the unmount test does.
        return new ArrayList<File>(ShadowCardContext.cards);
    }

    private static SettingsFragment openSettings(Intent intent) {
        // setup() takes the activity through create, start and resume, so the settings fragment is
        // attached and findable by its tag.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsFragmentTag");
    }

    private static Preference pref(SettingsFragment fragment, int key) {
        // Preference keys are string resources. findPreference yields null for a preference the
        // screen removed, which the hidden-preferences test relies on.
        return fragment.findPreference(fragment.getString(key));
    }

    /** Clicks the row of a preference the way a tap does. */
    private static void click(SettingsFragment fragment, Preference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row is matched by identity with the Preference object, then clicked through
            // performItemClick with its row view, the same path a tap takes. A preference with no
            // row ends in the AssertionError below.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        Start.visibleTexts(view, texts);
        return texts;
    }

    @Test
    public void settingsFromMenuAnalyticsAndCardChoiceSteerTheNextDownload() throws Exception {
        // Two cards: the first is writable, the second read-only, so the selector shows one
        // choosable card and one disabled card.
        List<File> cards = device(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY);
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        final View root = library.get().getWindow().getDecorView();
        // Waits up to 20000 ms until a "Download" text is visible, meaning the library has listed
        // a folio.
        Start.idleUntil(() -> texts(root).contains("Download"), 20000);
        assertTrue(texts(root).contains("Download"));

        // The library menu opens the settings.
        shadowOf(library.get()).clickMenuItem(R.id.menu_settings);
        // The menu click records the SettingsActivity intent instead of launching it; openSettings
        // builds the activity from that intent.
        Intent intent = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsFragment settings = openSettings(intent);

        // Analytics/ShowOptInDialog is set in the shipped settings: the preference shows, and its answer is what the
        // tracker reads.
        TrackerService tracker = get(TrackerService.class);
        // The tracker starts disabled, so the enabled state after the click comes from the
        // preference answer.
        assertFalse(tracker.getTrackerEnabled());
        Preference analytics = pref(settings, R.string.key_pref_settings_analytics_enabled);
        assertNotNull(analytics);
        // One tap turns the analytics preference on; the stored boolean becomes TRUE and the
        // tracker reads it.
        click(settings, analytics);
        assertEquals(Boolean.TRUE, get(PreferencesService.class).getBoolean(R.string.pref_enable_track_usage_key));
        assertTrue(tracker.getTrackerEnabled());

        // The storage preference shows the current location; the selector lists internal and both cards with sizes.
        Preference storage = pref(settings, R.string.key_pref_settings_storage_location);
        assertEquals("Internal storage", storage.getSummary().toString());
        // Three locations: internal storage plus the two cards.
        StorageSelectorFragment selector = selector(settings, 3);
        // Row layout: the title, then a name line and a status line for each location. Rows 1–2
        // are internal storage, 3–4 the writable card, and 5–6 the read-only card.
        List<String> rows = texts(selector.getDialog().getWindow().getDecorView());
        assertEquals("Storage Location", rows.get(0));
        assertEquals("Internal storage", rows.get(1));
        // Free space is formatted like "12.3 GB free"; the empty prefix also allows "512 B free".
        assertTrue(rows.get(2), rows.get(2).matches("[0-9.]+ [KMGT]?B free"));
        assertTrue(rows.get(3), rows.get(3).matches("SD card \\([0-9.]+ [KMGT]?B\\)"));
        assertTrue(rows.get(4), rows.get(4).matches("[0-9.]+ [KMGT]?B free"));
        assertEquals("Not writable", rows.get(6));
        // Adapter positions follow the location order: 1 is the writable card and 2 the read-only
        // one, so only position 1 takes a tap.
        assertTrue(selector._storageAdapter.isEnabled(1));
        assertFalse(selector._storageAdapter.isEnabled(2));

        // Choosing the writable card stores it and the summary follows.
        choose(selector, 1);
        StorageUtils storageUtils = get(StorageUtils.class);
        String cardId = storageUtils.getSelectedLocationVolumeId();
        // The selected volume id resolves back to the first card's directory.
        assertEquals(cards.get(0), storageUtils.getLocation(cardId).getFile());
        // After the choice, the summary shows the same title the selector showed for that card.
        assertEquals(rows.get(3), storage.getSummary().toString());

        // The next download goes to the card.
        final Folio folio = get(LibraryModel.class).getFolios().get("com.solvilia.sample.spring");
        // A null volume id means the folio has not been placed on any volume before this download.
        assertNull(folio.getVolumeId());
        final Button download = findButton(root, "Download");
        download.performClick();
        // Waits up to 30000 ms for the download to finish and the folio to become viewable.
        Start.idleUntil(() -> folio.isViewable(), 30000);
        assertTrue(folio.isViewable());
        assertEquals(cardId, folio.getVolumeId());
        // The folio root sits directly inside the chosen card dir, and the downloaded "cover"
        // article is unpacked there as a directory.
        assertEquals(cards.get(0), folio.getRoot().getParentFile());
        assertTrue(new File(folio.getRoot(), "cover").isDirectory());
    }

    @Test
    public void withoutOptInSettingOrCardBothPreferencesAreHidden() throws Exception {
        device();
        // With no cards and the opt-in setting removed, the screen drops both preferences.
        LibraryHost.setting("Analytics/ShowOptInDialog", null);

        SettingsFragment settings = openSettings(new Intent());
        assertNull(pref(settings, R.string.key_pref_settings_analytics_enabled));
        assertNull(pref(settings, R.string.key_pref_settings_storage_location));
    }

    @Test
    public void aRemovedChosenCardIsShownUnwritableAndInternalCanBeChosenAgain() throws Exception {
        File card = device(Environment.MEDIA_MOUNTED).get(0);
        SettingsFragment settings = openSettings(new Intent());
        // Two locations, internal and the one card; position 1 chooses the card.
        choose(selector(settings, 2), 1);
        StorageUtils storageUtils = get(StorageUtils.class);
        String cardId = storageUtils.getSelectedLocationVolumeId();
        // The card's summary title is kept, to compare with its row after the card is gone.
        String cardTitle = pref(settings, R.string.key_pref_settings_storage_location).getSummary().toString();

        // The card goes: the system says so, the summary follows.
        ShadowCardContext.cards.clear();
        MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        // Idling the main looper delivers the broadcast before the summary is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Preference storage = pref(settings, R.string.key_pref_settings_storage_location);
        assertEquals("SD card (not writable)", storage.getSummary().toString());
        // The preference stays enabled, so another location can still be chosen.
        assertTrue(storage.isEnabled());
        // The chosen card's location keeps its id but has no file and cannot be written to.
        assertNull(storageUtils.getLocation(cardId).getFile());
        assertFalse(storageUtils.getLocation(cardId).canWrite());

        // It stays listed by its stored size, cannot be chosen, and internal can.
        StorageSelectorFragment selector = selector(settings, 2);
        List<String> rows = texts(selector.getDialog().getWindow().getDecorView());
        // The card row keeps the title captured before removal, including the size stored at that
        // time.
        assertEquals(cardTitle, rows.get(3));
        assertEquals("Not writable", rows.get(4));
        assertFalse(selector._storageAdapter.isEnabled(1));
        // Position 0 is internal storage, which stays choosable.
        choose(selector, 0);
        assertEquals(StorageUtils.INTERNAL_VOLUME_ID, storageUtils.getSelectedLocationVolumeId());
        assertEquals("Internal storage", storage.getSummary().toString());
    }

    /** Taps the storage preference and waits for the selector to list the given number of locations. */
    private static StorageSelectorFragment selector(SettingsFragment settings, int count) throws Exception {
        // The tap shows the selector dialog fragment. Its adapter fills later, so the helper waits
        // up to 5000 ms for the expected location count.
        click(settings, pref(settings, R.string.key_pref_settings_storage_location));
        final StorageSelectorFragment selector = (StorageSelectorFragment) settings.getFragmentManager()
                .findFragmentByTag("storageSelectorFragmentTag");
        Start.idleUntil(() -> selector._storageAdapter.getCount() == count, 5000);
        assertEquals(count, selector._storageAdapter.getCount());
        return selector;
    }

    /** Taps a row of the selector's list, as a user does (disabled rows take no tap). */
    private static void choose(StorageSelectorFragment selector, int position) {
        ListView list = (ListView) ((AlertDialog) selector.getDialog()).findViewById(R.id.storage_selector_list);
        // The click goes through the list; disabled rows ignore it, as they would a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling runs the effects of the choice, so the stored id and summary are up to date when
        // they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Button findButton(View view, String text) {
        // Depth-first search for a shown Button with the exact text; returns null when no view in
        // the tree matches.
        if (view instanceof Button && text.equals(((Button) view).getText().toString()) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
