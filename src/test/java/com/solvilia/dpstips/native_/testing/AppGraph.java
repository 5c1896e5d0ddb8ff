package com.solvilia.dpstips.native_.testing;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.Module;

/**
 * Test support: the app's own objects from its Dagger graph, for the few classes the app injects everywhere but its
 * module does not list as entry points (FolioFactory, FolioXmlReader, OperationFactory, LibraryModel,
 * ApplicationOpenHelper, BackgroundExecutor). The graph is
 * the application's, extended only by this list, so singletons are the app's.
 */
public final class AppGraph
{
    @Module(addsTo = com.solvilia.dpstips.native_.ApplicationModule.class, complete = false, library = true,
            injects = { FolioFactory.class, FolioXmlReader.class, OperationFactory.class, LibraryModel.class,
                ApplicationOpenHelper.class, BackgroundExecutor.class,
                com.solvilia.dpstips.native_.configuration.SettingsService.class })
    static class EntryPoints
    {
    }

    private AppGraph()
    {
    }

    /** A folio read from a folder as FolioActivity reads one (extra folio_dir): installed, viewable, every part installed. */
    public static com.solvilia.dpstips.native_.model.Folio readFolioDir(java.io.File dir) throws Exception
    {
        com.solvilia.dpstips.native_.model.Folio folio;
        try (java.io.InputStream in = new java.io.FileInputStream(new java.io.File(dir, "Folio.xml")))
        {
            folio = get(FolioXmlReader.class).readTopLevelFolioXml(in, android.net.Uri.fromFile(dir));
        }
        com.solvilia.dpstips.native_.utils.ModificationKey key = keyOf(folio);
        folio.setInstalled(key, true);
        folio.setViewable(key, true);
        folio.setVolumeId(key, "internal");
        for (com.solvilia.dpstips.native_.model.FolioPart<?> part : folio.getPartsMap().values())
        {
            part.setInstalled(key, true);
        }
        return folio;
    }

    /** The content's own ModificationKey, read as FolioActivity reads it. */
    public static com.solvilia.dpstips.native_.utils.ModificationKey keyOf(Object content) throws Exception
    {
        java.lang.reflect.Field field = com.solvilia.dpstips.native_.model.ContentImpl.class.getDeclaredField("modificationKey");
        field.setAccessible(true);
        return (com.solvilia.dpstips.native_.utils.ModificationKey) field.get(content);
    }

    public static <T> T get(Class<T> type)
    {
        return MainApplication.getApplication().getApplicationGraph().plus(new EntryPoints()).get(type);
    }
}
