/*
 * Asks the user, through a dialog, whether to turn on usage analytics and stores the answer as a
 * boolean preference. The instance keeps the last dialog it showed, so calling
 * showEnableUsageTrackerPrompt while that dialog is still on screen does nothing.
 */
package com.solvilia.dpstips.native_.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.utils.AlertUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils
{
	protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
	protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";
	private AlertDialog _usagePromptDialog;
	private AlertUtils _alertUtils;
	private PreferencesService _preferenceService;

	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService)
	{
		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
	}

	public void showEnableUsageTrackerPrompt(Activity activity)
	{
		// A new dialog is built only when none exists or the previous one is no longer showing, so
		// at most one prompt from this instance is visible at a time.
		if (_usagePromptDialog == null || _usagePromptDialog.isShowing() == false)
		{
			Builder builder = _alertUtils.createAlertBuilder();
			// Texts come from the calling activity's resources, while the builder itself comes
			// from AlertUtils.
			builder.setTitle(activity.getResources().getString(R.string.enable_usage_analytics_title));
			builder.setMessage(activity.getResources().getString(R.string.enable_usage_analytics_message));
			builder.setPositiveButton(R.string.activate_button, new AlertDialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both buttons write the same preference key, true here and false below;
					// closing the dialog without pressing a button writes nothing.
					_preferenceService.setBoolean(R.string.enable_usage_tracking_key, true);
				}
			});
			builder.setNegativeButton(R.string.deactivate_button, new AlertDialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					_preferenceService.setBoolean(R.string.enable_usage_tracking_key, false);
				}
			});
			_usagePromptDialog = builder.show();
			// Set after show so a touch outside cannot close the prompt; the back key can still
			// cancel it, which leaves the preference unchanged.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
		}
	}
}
