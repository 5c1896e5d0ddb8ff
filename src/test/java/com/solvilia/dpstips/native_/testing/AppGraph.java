package com.solvilia.dpstips.native_.testing;

import android.net.Uri;

import com.solvilia.dpstips.native_.ApplicationModule;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.model.ContentImpl;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.Module;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Test support: the app's own objects from its Dagger graph, for classes the app injects everywhere but its module
 * does not list as entry points. The graph is the application's, extended only by this list, so singletons are the
 * app's.
 */
public final class AppGraph
{
    @Module(addsTo = ApplicationModule.class, complete = false, library = true,
            injects = { FolioFactory.class, FolioXmlReader.class, OperationFactory.class, LibraryModel.class,
                ApplicationOpenHelper.class, BackgroundExecutor.class, SettingsService.class, DistributionService.class,
                EntitlementService.class, FolioViewModel.class, NavigationController.class, StorageUtils.class,
                PreferencesService.class, TrackerService.class })
    static class EntryPoints
    {
    }

    private AppGraph()
    {
    }

    public static <T> T get(Class<T> type)
    {
        return MainApplication.getApplication().getApplicationGraph().plus(new EntryPoints()).get(type);
    }

    /** A folio read from a folder as FolioActivity reads one (extra folio_dir): installed, viewable, every part installed. */
    public static Folio readFolioDir(File dir) throws Exception
    {
        Folio folio;
        try (InputStream in = new FileInputStream(new File(dir, "Folio.xml")))
        {
            folio = get(FolioXmlReader.class).readTopLevelFolioXml(in, Uri.fromFile(dir));
        }
        ModificationKey key = keyOf(folio);
        folio.setInstalled(key, true);
        folio.setViewable(key, true);
        folio.setVolumeId(key, "internal");
        for (FolioPart<?> part : folio.getPartsMap().values())
        {
            part.setInstalled(key, true);
        }
        return folio;
    }

    /** The content's own ModificationKey, read as FolioActivity reads it. */
    public static ModificationKey keyOf(Object content) throws Exception
    {
        Field field = ContentImpl.class.getDeclaredField("modificationKey");
        field.setAccessible(true);
        return (ModificationKey) field.get(content);
    }
}
