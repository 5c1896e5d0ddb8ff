/*
 * Singleton that decides whether a folio may open automatically after download and starts the
 * folio viewer activity. canAutoOpenFolio reads the auto-open setting once and caches it. Both
 * openFolio overloads launch FolioActivity from the current activity, one keyed by folio id and
 * one by a folio directory.
 */
package com.solvilia.dpstips.native_.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController
{
    // --- VARIABLES -----------------------------------

    @Inject SettingsService _settingsService;
    /**
     * Null means the setting has not been read yet. After the first canAutoOpenFolio call it holds
     * true or false for the controller's lifetime.
     */
    private Boolean _autoOpenConfig = null;

    // --- CONSTRUCTORS --------------------------------

    @Inject
    public FolioOpenController()
    {
    }

    // --- METHODS -------------------------------------

    public boolean canAutoOpenFolio(Folio folio)
    {
        if(_autoOpenConfig == null)
        {
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");

            // A missing setting counts as disabled, so the unboxing below never sees null.
            if(_autoOpenConfig == null)
            {
                _autoOpenConfig = false;
            }
        }

        return _autoOpenConfig && folio.isViewable();
    }

    public void openFolio(Folio folio)
    {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity != null)
        {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            intent.putExtra("folioId", folio.getId());
            // An existing FolioActivity in the task is brought to the front instead of a second
            // one being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    public void openFolio(File folioDir)
    {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity != null)
        {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // The directory goes in as a file Uri under folio_dir, unlike the folioId extra used
            // by the other overload.
            intent.putExtra("folio_dir", Uri.fromFile(folioDir));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

}
