/*
 * Base activity that logs each lifecycle callback under the ACTIVITY category, tagged with the
 * class name and the instance's hash code in hex, then defers to Activity. It also keeps
 * MainApplication's current activity in step with the lifecycle: onResume sets it to this
 * instance, while onPause and onDestroy clear it only when it still points here, so an entry set
 * by another activity is left alone.
 */
package com.solvilia.dpstips.native_.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

/**
 * DpsActivity is our extension of Activity we use instead so we can consolidate
 * the logging utility to one place.
 */
public abstract class DpsActivity
	extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onCreate()",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode())
		);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onStart()",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode())
		);

		super.onStart();
	}

	/**
	 * Registers this activity as the current activity of the application.
	 */
	@Override
	protected void onResume()
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onResume()",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode())
		);

		super.onResume();
		// Registration follows super.onResume(), so the current activity is set only once this one
		// has resumed.
		MainApplication.setCurrentActivity(this);
	}

	/**
	 * Clears the application's current activity if it is this one.
	 */
	@Override
	protected void onPause()
	{
		// isFinishing tells whether this pause ends the activity or only hides it.
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onPause(), isFinishing():%b",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode()),
			isFinishing()
		);

		// After this, the current activity stays null until some activity registers itself in its
		// own onResume.
		clearReferences();
		super.onPause();
	}


	@Override
	protected void onStop()
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onStop(), isChangingConfigurations():%b",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode()),
			isChangingConfigurations()
		);

		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onRestart()",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode())
		);

		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		// isChangingConfigurations tells whether this destroy is part of a configuration change,
		// after which a new instance is created.
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode()),
			isFinishing(),
			isChangingConfigurations()
		);

		// Runs again on destroy; if onPause already cleared the entry or another activity replaced
		// it, the check finds no match and nothing changes.
		clearReferences();
		super.onDestroy();
	}

	/*
	 * This method is called for configuration changes, such as rotation, that the activity
	 * handles itself.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onConfigurationChanged()",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode())
		);

		super.onConfigurationChanged(newConfig);
	}

	private void clearReferences()
	{
		// Compares against this exact instance through equals, so another activity registered
		// meanwhile is never cleared.
		if (this.equals(MainApplication.getCurrentActivity()))
		{
			MainApplication.setCurrentActivity(null);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		DpsLog.d(
			DpsLogCategory.ACTIVITY,
			"%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b",
			getClass().getSimpleName(),
			Integer.toHexString(hashCode()),
			isFinishing(),
			isChangingConfigurations()
		);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
