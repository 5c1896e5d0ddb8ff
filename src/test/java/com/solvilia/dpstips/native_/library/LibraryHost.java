package com.solvilia.dpstips.native_.library;

import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.stubs.start.Start;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

/** What the library tests share: a closed port, a changed setting, and waiting for an operation. */
public final class LibraryHost
{
    private LibraryHost()
    {
    }

    /** http://127.0.0.1:port of a loopback port nothing listens on. */
    public static String closedPortUrl() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Changes one setting the app reads (null removes it) in the settings service's state, as if the shipped
     * settings file said so; call before the screen that reads it is built.
     */
    @SuppressWarnings("unchecked")
    public static void setting(String key, String value) throws Exception
    {
        // asking for an endpoint first waits for the configuration service's endpoints, which would overwrite it
        AppGraph.get(SettingsService.class).getString("Endpoints/FulfillmentOrigin");
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        Map<String, Object> settings = (Map<String, Object>) field.get(AppGraph.get(SettingsService.class));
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
