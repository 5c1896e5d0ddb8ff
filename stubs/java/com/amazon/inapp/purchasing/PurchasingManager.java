/*
 * A stand-in for the Amazon In-App Purchasing SDK (v1) PurchasingManager, not the real thing: a
 * store inside this process that takes no payment, answering on its own thread as the SDK answers
 * asynchronously. It answers unpaid: a purchase FAILS and no receipts exist. Only code among the
 * tests may set paid to true (nothing in main code does); then a purchase succeeds with an
 * entitlement receipt. Every SKU is listed as an entitlement at DEFAULT_PRICE.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {

    /** Tests only: true lets purchases go through. Default false: the store answers unpaid. */
    public static volatile boolean paid = false;

    public static final String USER_ID = "standin-amazon-user";
    public static final String DEFAULT_PRICE = "$0.99";

    private static final AtomicLong _requestCounter = new AtomicLong();
    private static final Map<String, Receipt> _owned = new LinkedHashMap<String, Receipt>();
    private static volatile PurchasingObserver _observer;
    private static final ExecutorService _answers = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "StandInAmazonStore");
            thread.setDaemon(true);
            return thread;
        }
    });

    private PurchasingManager() {}

    public static void registerObserver(final PurchasingObserver observer) {
        _observer = observer;
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = nextRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                Map<String, Item> items = new HashMap<String, Item>();
                for (String sku : skus) {
                    // The description is the SKU itself and no SKU is ever reported unavailable,
                    // unlike the real SDK, which returns the store's catalog data for each known
                    // SKU.
                    items.put(sku, new Item(sku, Item.ItemType.ENTITLED, DEFAULT_PRICE, sku));
                }
                observer().onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL,
                        items, Collections.<String>emptySet()));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = nextRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                PurchaseResponse response;
                synchronized (_owned) {
                    if (!paid) {
                        response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
                    } else if (_owned.containsKey(sku)) {
                        response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
                    } else {
                        Receipt receipt = new Receipt(sku, Item.ItemType.ENTITLED, "standin-token-" + UUID.randomUUID(), null);
                        _owned.put(sku, receipt);
                        response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
                    }
                }
                observer().onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /**
     * The offset is ignored: every call answers with all receipts held, Offset.BEGINNING and no
     * further pages, where the real SDK returns only the updates after the given offset.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                Set<Receipt> receipts;
                synchronized (_owned) {
                    receipts = new HashSet<Receipt>(_owned.values());
                }
                observer().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Collections.<String>emptySet(),
                        Offset.BEGINNING, false));
            }
        });
        return requestId;
    }

    private static String nextRequestId() {
        return "standin-request-" + _requestCounter.incrementAndGet();
    }

    private static PurchasingObserver observer() {
        PurchasingObserver observer = _observer;
        if (observer == null) {
            throw new IllegalStateException("No PurchasingObserver registered");
        }
        return observer;
    }

    private static void answer(Runnable answer) {
        _answers.execute(answer);
    }
}
