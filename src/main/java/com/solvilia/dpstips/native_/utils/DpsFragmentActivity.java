/*
 * Registers this activity as the application's current activity on resume and clears that
 * registration on pause or destroy. Each lifecycle callback logs the class name with its hash code
 * in hex.
 */
package com.solvilia.dpstips.native_.utils;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

/**
 * FragmentActivity extension that hooks onto activity events that allows the activity to clear
 * activity references when the activity is either paused or destroyed.
 */
public abstract class DpsFragmentActivity extends FragmentActivity
{
    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(),
                Integer.toHexString(hashCode()));
        super.onResume();

        // Setting this on every resume makes the most recently resumed activity the current one,
        // replacing any earlier one.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(),
                Integer.toHexString(hashCode()));

        // Pause also clears the reference, so a paused activity does not stay current until it is
        // destroyed.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(),
                Integer.toHexString(hashCode()));

        // Repeated on destroy. If pause already cleared the reference, the equality check makes
        // this call do nothing.
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()",
                getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    private void clearReferences()
    {
        // Clears the reference only while this instance is still current. For example, when A is
        // destroyed after B has resumed, B stays registered.
        if (this.equals(MainApplication.getCurrentActivity()))
        {
            MainApplication.setCurrentActivity(null);
        }
    }
}
