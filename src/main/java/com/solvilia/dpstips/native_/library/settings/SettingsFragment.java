/*
 * Shows the app's preference screen and keeps the storage-location entry in step with the storage
 * state. The constructor fills the injected services from the application graph. onCreate inflates
 * the preferences and hides entries that don't apply. onActivityCreated and every storage-changed
 * signal call refreshUi, which rewrites the storage entry's summary and enabled state. Tapping
 * that entry opens a storage selector dialog, and at most one is shown at a time.
 */
package com.solvilia.dpstips.native_.library.settings;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.StorageLocation;
import com.solvilia.dpstips.native_.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment
{
    @Inject SettingsService _settingsService;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    public SettingsFragment()
    {
        // The injected fields are filled at construction, so they are ready when onCreate reads
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.key_pref_settings_analytics_enabled));
        _storageLocationPreference = findPreference(getResources().getString(R.string.key_pref_settings_storage_location));

        // Hide the analytics preference unless the opt-in dialog is enabled.
        final Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting (null) is treated like false, so the entry stays only when the setting
        // is explicitly true.
        if (showOptInDialog == null || !showOptInDialog)
        {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // Check whether the user's device has an SD card or other external storage.  If not, hide this preference.
        if (_storageUtils.getExternalStorageDirs().isEmpty())
        {
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // From here on, every storage change re-runs refreshUi, so the summary follows volumes
        // being added or removed.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreate; by this point the activity exists, so getResources
        // and isAdded give usable results.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference)
    {
        // If the user clicked on the storage location picker, display it.
        if (preference == _storageLocationPreference)
        {
            final FragmentManager fragmentManager = getFragmentManager();
            // The tag lookup stops repeated taps from stacking a second selector dialog.
            if (fragmentManager.findFragmentByTag("storageSelectorFragmentTag") == null)
            {
                final DialogFragment fragment = new StorageSelectorFragment();
                fragment.show(fragmentManager, "storageSelectorFragmentTag");
                // Committing the show at once puts the tag in place, so a quick second tap finds
                // the dialog already open.
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false leaves the click to the default preference handling.
        return false;
    }

    private void refreshUi()
    {
        // Update the summary text of the storage location selector, if it is visible
        if (isAdded())
        {
            final StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            // With no matching location, the summary and enabled state are left as they were.
            if (selectedLocation != null)
            {
                if (selectedLocation.isInternal())
                {
                    _storageLocationPreference.setSummary(R.string.string_pref_settings_storage_location_summary_internal);
                }
                else if (selectedLocation.canWrite())
                {
                    // The external summary template is filled with the two parts of the pair from
                    // getReadableFileSize, both computed from the volume's total bytes.
                    _storageLocationPreference.setSummary(String.format(
                            getResources().getString(R.string.string_pref_settings_storage_location_summary_external),
                            _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
                            _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
                }
                else
                {
                    _storageLocationPreference.setSummary(R.string.string_pref_settings_storage_location_summary_external_no_write);
                }

                // Only allow selecting a different storage location if external storage is
                // available or the current location is not internal.
                final List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs();
                // Null entries are dropped so that size counts only real directories. For example,
                // [null] becomes empty.
                externalStorageDirs.removeAll(Collections.singleton(null));
                // Example: internal location and no usable external dirs gives false || false, so
                // the entry is disabled. An external location keeps it enabled even when no dirs
                // remain.
                _storageLocationPreference.setEnabled(externalStorageDirs.size() > 0 || !selectedLocation.isInternal());
            }
        }
    }

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void value)
        {
            refreshUi();
        }
    };
}
