package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.ApplicationModule;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import dagger.Module;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

/** What the library tests share: the stand-in server, the app's graph, and waiting for an operation. */
public final class LibraryHost
{
    /**
     * The app's singletons these tests read that its module lists as no entry point; the graph is the app's, so
     * (all of them being linked there by the time the app has started) the objects are the app's own.
     */
    @Module(addsTo = ApplicationModule.class, complete = false, library = true,
            injects = { LibraryModel.class, DistributionService.class, SettingsService.class, EntitlementService.class })
    static class EntryPoints
    {
    }

    private LibraryHost()
    {
    }

    /** Starts the stand-in on the port the shipped settings name; other runs on this machine may hold it a while. */
    public static void startServer() throws Exception
    {
        long end = System.currentTimeMillis() + 300000;
        while (true)
        {
            try
            {
                StandInServer.start(StandInServer.DEFAULT_PORT);
                return;
            }
            catch (BindException e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * What a new process has: Start.newProcess, and no data access objects of the previous app (the model classes
     * keep theirs in statics, which would hand a later app the previous app's database and cached folios).
     */
    public static void newProcess() throws Exception
    {
        Start.newProcess();
        for (String name : new String[] { "model.Folio", "model.Section", "model.Article", "model.OtherFolioPart",
                "model.Subscription", "library.operation.FolioDownload", "library.operation.FolioUpdate",
                "library.operation.FolioArchive", "library.operation.SectionDownload", "library.operation.SectionUpdate" })
        {
            Field dao = Class.forName("com.solvilia.dpstips.native_." + name).getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
    }

    /** http://127.0.0.1:port of a loopback port nothing listens on. */
    public static String closedPortUrl() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    public static <T> T get(Class<T> type)
    {
        return MainApplication.getApplication().getApplicationGraph().plus(new EntryPoints()).get(type);
    }

    /**
     * Changes one setting the app reads (null removes it) in the settings service's state, as if the shipped
     * settings file said so; call before the screen that reads it is built.
     */
    @SuppressWarnings("unchecked")
    public static void setting(String key, String value) throws Exception
    {
        // asking for an endpoint first waits for the configuration service's endpoints, which would overwrite it
        get(SettingsService.class).getString("Endpoints/FulfillmentOrigin");
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        Map<String, Object> settings = (Map<String, Object>) field.get(get(SettingsService.class));
        if (value == null)
        {
            settings.remove(key);
        }
        else
        {
            settings.put(key, value);
        }
    }

    /** Runs the main looper until the operation is done (its signals may post there). */
    public static <T extends Operation<?>> T await(T operation) throws InterruptedException
    {
        assertTrue("an operation was started", operation != null);
        Start.idleUntil(operation::isDone, 20000);
        Start.idleUntil(() -> false, 200);
        assertTrue(operation + " is done", operation.isDone());
        return operation;
    }
}
