package com.solvilia.dpstips.native_.library;

import static com.solvilia.dpstips.native_.library.LibraryHost.await;
import static com.solvilia.dpstips.native_.testing.AppGraph.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.jsapi.LibraryApiMediator;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.library.operation.exceptions.DistributionException;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.testing.HostedTest;
import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The library sync and the one-folio refresh against the fulfillment stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibrarySyncTest extends HostedTest
{
    private static final String SPRING = "com.solvilia.sample.spring";
    private static final String SUMMER = "com.solvilia.sample.summer";

    /**
     * publishVersion(null) undoes any version a test pinned.
     */
    @After
    public void tearDown() throws Exception
    {
        StandInServer.publishVersion(SPRING, null);
        StandInServer.publishVersion(SUMMER, null);
    }

    /** By product id: the model's folios after a sync. */
    private static Map<String, Folio> byProductId(LibraryModel model)
    {
        // TreeMap sorts by product id, so the key set prints in a fixed order that the string
        // comparisons rely on.
        Map<String, Folio> folios = new TreeMap<String, Folio>();
        for (Folio folio : model.getFolios().values())
        {
            folios.put(folio.getProductId(), folio);
        }
        return folios;
    }

    @Test
    public void syncListsTheServersFoliosAndAnUnchangedSecondSyncChangesNothing() throws Exception
    {
        LibraryModel model = get(LibraryModel.class);
        // The first sync fills the model from an empty library.
        assertEquals(OperationState.COMPLETED, await(model.update()).getState());

        Map<String, Folio> folios = byProductId(model);
        assertEquals("[" + SPRING + ", " + SUMMER + "]", folios.keySet().toString());
        Folio spring = folios.get(SPRING);
        Folio summer = folios.get(SUMMER);
        assertEquals("Solvilia Tips", spring.getMagazineTitle());
        assertTrue(spring.isFree());
        assertFalse(summer.isFree());
        assertEquals(StandInBillingService.DEFAULT_PRICE, summer.getPrice());
        assertTrue(summer.canPurchase());
        for (Folio folio : folios.values())
        {
            RefCountedBitmap preview = get(DistributionService.class).getLibraryPreview(folio, Orientation.PORTRAIT);
            assertNotNull(folio + " has a portrait preview", preview);
            assertTrue(preview.getBitmap().getWidth() > 0);
        }

        // nothing changed on the server: the list answers 304, and a second sync changes no folio
        String lastModified = model.getServerLastModifiedDate();
        assertNotNull(lastModified);
        // Asking the server directly with the date the sync saved must give 304; this is the
        // precondition for the second sync finding nothing.
        assertEquals(304, get(DistributionService.class).getFolios(lastModified,
                get(SettingsService.class).getSupportedRenditionsAsServerString()).responseCode);
        final List<Object> changes = new ArrayList<Object>();
        // Every add, remove and per-folio change signal appends to one list, so an empty list
        // after the resync shows that nothing was touched.
        model.getFolios().getAddSignal().add(changes::add);
        model.getFolios().getRemoveSignal().add(changes::add);
        for (Folio folio : folios.values())
        {
            folio.getChangedSignal().add(changes::add);
        }
        assertEquals(OperationState.COMPLETED, await(model.update()).getState());
        // The folio map after the resync must equal the one from the first sync.
        assertEquals(folios, byProductId(model));
        assertEquals(StandInBillingService.DEFAULT_PRICE, summer.getPrice());
        assertEquals(lastModified, model.getServerLastModifiedDate());
        assertEquals("no change after a 304", "[]", changes.toString());
    }

    @Test
    public void folioInfoTransactionRefreshesOneFolioByProductId() throws Exception
    {
        // Pinned to version 1 so the later refresh has a newer version to find.
        StandInServer.publishVersion(SPRING, 1);
        LibraryModel model = get(LibraryModel.class);
        await(model.update());
        final Folio spring = byProductId(model).get(SPRING);
        assertEquals(1, spring.getCurrentServerVersion());

        // the publisher puts out version 2; the library web page asks for that one folio
        StandInServer.publishVersion(SPRING, null);
        // A bare WebView is enough for the mediator, because the page's bridge messages are fed
        // straight to out.
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The batch initializes the bridge and announces the library API. It then adds a
        // FolioInfoTransaction with id info-1 for the spring folio and calls start on that
        // transaction by its id.
        new LibraryApiMediator(webView).out("["
                + "{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"library\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":["
                + "{\"action\":\"add\",\"path\":\"transactionManager\",\"data\":{\"type\":\"FolioInfoTransaction\",\"id\":\"info-1\",\"productId\":\"" + SPRING + "\"}},"
                + "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['info-1']\",\"data\":{\"method\":\"start\"}}]}}]");
        // Only the refresh can move the server version from 1 to 2, since no full sync runs here.
        Start.idleUntil(() -> spring.getCurrentServerVersion() == 2, 20000);

        assertEquals(2, spring.getCurrentServerVersion());
        assertEquals(2, model.getFolios().size());
        // The folio count stays at two and the refreshed folio is the same entry, so the refresh
        // updated it instead of adding another.
        assertEquals(spring, byProductId(model).get(SPRING));
    }

    @Test
    public void anUnreachableServerFailsTheSyncWithTheErrorTheCallersHandle() throws Exception
    {
        LibraryModel model = get(LibraryModel.class);
        // The setting changes after the model is fetched but before update runs, so the sync goes
        // to a port nothing listens on.
        LibraryHost.setting("Endpoints/FulfillmentOrigin", LibraryHost.closedPortUrl() + "/fulfillment");

        LibraryUpdate update = await(model.update());
        assertEquals(OperationState.FAILED, update.getState());
        assertTrue(update.getThrowable() instanceof DistributionException);
        // The connection failure reaches callers as a DistributionException carrying
        // UNKNOWN_ERROR.
        assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, ((DistributionException) update.getThrowable()).getErrorCode());
        // A failed first sync leaves the library empty.
        assertTrue(model.getFolios().isEmpty());
    }

    @Test
    public void aFolioRemovedFromTheServersDataLeavesTheLibraryAndOneAddedAppears() throws Exception
    {
        // The server is restarted on a private copy of the data, so the deletions below leave the
        // shared stub tree alone.
        StandInServer.stop();
        Path data = copyOfData();
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try
        {
            CoverScreen screen = CoverScreen.open(SUMMER);
            // the list's date counts whole seconds
            Start.idleUntil(() -> false, 1100);

            try (Stream<Path> summer = Files.walk(data.resolve("folios/paid-summer")))
            {
                // Reverse order deletes the files before their directories, which must be empty to
                // be deleted.
                summer.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            screen.controller.pause().stop().restart().start().resume();
            Start.idleUntil(() -> screen.cover(SUMMER) == null, 20000);
            assertNull(screen.cover(SUMMER));
            assertTrue(screen.cover(SPRING).isShown());
            assertEquals("[" + SPRING + "]", byProductId(get(LibraryModel.class)).keySet().toString());
            // The removed folio is gone from the database as well as from the model.
            assertEquals(1, Folio.getDao().queryForAll().size());

            Start.idleUntil(() -> false, 1100);
            // Restored from the untouched stub tree into the private copy.
            copy(new File("stubs/data/folios/paid-summer").toPath(), data.resolve("folios/paid-summer"));
            screen.controller.pause().stop().restart().start().resume();
            Start.idleUntil(() -> screen.cover(SUMMER) != null, 20000);
            assertTrue(screen.cover(SUMMER).isShown());
            assertEquals(2, Folio.getDao().queryForAll().size());
        }
        finally
        {
            // Runs even on failure, clearing the data property and restarting the server on its
            // default data for later tests.
            StandInServer.stop();
            System.clearProperty("solvilia.stubs.data");
            StandInServer.start(StandInServer.DEFAULT_PORT);
        }
    }
}
