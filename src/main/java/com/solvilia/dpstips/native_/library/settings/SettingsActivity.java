package com.solvilia.dpstips.native_.library.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.solvilia.dpstips.native_.utils.DpsActivity;

/**
 * Hosts the {@link SettingsFragment}. Started from the library menu and by the JS settings
 * service (with REORDER_TO_FRONT, so an open one is brought forward); it returns no result.
 */
public class SettingsActivity extends DpsActivity
{
    private static final String SETTINGS_FRAGMENT_TAG = "settingsFragmentTag";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The action bar's home button leads back to the activity that opened the settings.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager has restored the fragment already.
        if (getFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG) == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), SETTINGS_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
