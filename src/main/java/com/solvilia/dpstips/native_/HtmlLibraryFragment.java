/*
 * Fragment that shows the fragment_html_library layout and, each time it resumes, may ask the user
 * to opt in to usage tracking. Its three services are injected in the constructor, so they are set
 * before any lifecycle callback runs.
 */
package com.solvilia.dpstips.native_;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvilia.dpstips.native_.analytics.TrackerServiceUtils;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.utils.PreferencesService;

import javax.inject.Inject;

// Hosts the HTML/JS library.
public class HtmlLibraryFragment extends Fragment {

	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	@Inject TrackerServiceUtils _trackerServiceUtils;

	public HtmlLibraryFragment() {
		// MainApplication must already have built its graph in init. Until then
		// getApplicationGraph returns null.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Retain state across changes like change in device orientation
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


    @Override
	public void onResume() {
		super.onResume();


        // The prompt appears only when this setting exists and is true, and no tracking preference
        // has been stored yet. A null preference means the user has not chosen, so once either
        // choice is saved the prompt stops.
        Boolean showOptInPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (showOptInPrompt != null && showOptInPrompt &&
        		_preferencesService.getBoolean(R.string.pref_key_enable_usage_tracking) == null) {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// false leaves attaching to the fragment manager, which adds the view to container itself.
		return inflater.inflate(R.layout.fragment_html_library, container, false);
	}

}
