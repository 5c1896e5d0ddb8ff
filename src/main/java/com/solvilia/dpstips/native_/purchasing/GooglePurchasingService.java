/*
 * Wraps Play's bound billing service in blocking calls that return Response codes, receipts and
 * products, with a null list meaning Play could not be reached or refused. Connection state (the
 * latch, the bound flag and the service) is shared between the ServiceConnection callbacks and
 * connect() on caller threads, and every write to it goes through _connectionLock. A purchase is
 * handed between threads through _pendingPurchase: the calling thread posts the purchase screen to
 * the UI thread and blocks, and handleActivityResult or handleActivityFinishing completes it.
 * Listings follow continuation tokens or batches of twenty and ask for subscriptions after in-app
 * items.
 */
package com.solvilia.dpstips.native_.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.logging.LoggingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Purchasing through Google Play in-app billing (API 3). The Play Store's billing service is bound
 * when this service is created. A purchase asks Play for a buy intent, starts Play's purchase
 * screen from the purchasing activity and waits until the activity hands the screen's result back
 * through {@link #handleActivityResult}. One purchase can wait at a time.
 */
public class GooglePurchasingService implements PurchasingService {

    /**
     * Passed to startIntentSenderForResult; handleActivityResult claims only results with this
     * code and answers false for any other.
     */
    static final int PURCHASE_REQUEST_CODE = 0x0B11;

    /**
     * Sent as the API version on every call to Play.
     */
    private static final int BILLING_API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * setPackage below makes this an explicit service intent, which Android requires for
     * bindService from API 21.
     */
    private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    // Play's response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Codes not named here reach toResponse's default and become ERROR.
     */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** Play answers at most this many SKUs per details request. */
    private static final int SKU_DETAILS_BATCH_SIZE = 20;
    /**
     * After this wait connect() goes on with whatever service there is, possibly none.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 15;

    /**
     * Used only to report failed purchases.
     */
    private final LoggingService _loggingService;
    /**
     * The application context, so the binding does not depend on any activity's lifetime.
     */
    private final Context _context;

    private final Object _connectionLock = new Object();
    /** Counted down when a connection attempt has an answer. Guarded by _connectionLock. */
    private CountDownLatch _connectedLatch = null;
    /** Guarded by _connectionLock. */
    private boolean _bound = false;
    /**
     * Volatile because connect() reads it outside the lock on the main thread.
     */
    private volatile IInAppBillingService _billingService = null;

    /**
     * Holds at most one waiting purchase; purchase() fills it with compareAndSet and both activity
     * callbacks read it.
     */
    private final AtomicReference<PendingPurchase> _pendingPurchase = new AtomicReference<PendingPurchase>();

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // For a null binder asInterface gives null, which is logged below and later makes
            // connect() drop the binding.
            IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
            // The service is set and the latch counted down under the lock, so a waiter that wakes
            // and re-reads under the lock finds the service already in place.
            synchronized (_connectionLock) {
                _billingService = service;
                if (_connectedLatch != null) {
                    _connectedLatch.countDown();
                }
            }
            if (service == null) {
                DpsLog.w(DpsLogCategory.PURCHASING, "The Play Store's billing binding came without a billing service");
            } else {
                DpsLog.i(DpsLogCategory.PURCHASING, "Connected to Google Play billing");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Disconnected from Google Play billing");
            // The binding stays; Android connects it again when the Play Store is back.
            synchronized (_connectionLock) {
                // A fresh latch makes later connect() calls wait for the reconnection instead of
                // passing the already counted-down one.
                _billingService = null;
                _connectedLatch = new CountDownLatch(1);
            }
        }
    };

    public GooglePurchasingService(LoggingService loggingService) {
        _loggingService = loggingService;
        _context = MainApplication.getAppContext();

        // Bound at once, so the connection is usually there by the first call.
        synchronized (_connectionLock) {
            // bind() expects the lock to be held.
            bind();
        }
    }

    // --- PurchasingService ---------------------------

    @Override
    public PurchaseResponse purchase(final PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException {
        // May wait up to CONNECT_TIMEOUT_SECONDS, except on the main thread where it does not wait
        // at all.
        IInAppBillingService service = connect();
        if (service == null) {
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }
        if (activity == null || productId == null) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Purchase of [%s] requested without an activity or product", productId);
            return new PurchaseResponse(Response.ERROR, null);
        }

        Bundle buyIntentBundle;
        String itemType;
        try {
            // The item type decides both the buy intent's type and, in readPurchaseResult, the
            // receipt's product type; checking it costs up to two more Play calls.
            itemType = isSubscription(service, productId) ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
            buyIntentBundle = service.getBuyIntent(BILLING_API_VERSION, _context.getPackageName(), productId, itemType, developerPayload);
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Google Play billing failed to give a buy intent for [%s]", productId);
            return new PurchaseResponse(Response.ERROR, null);
        }

        // A bundle without a response code counts as OK.
        int responseCode = getResponseCode(buyIntentBundle);
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Google Play refused the purchase of [%s]: response %d", productId, responseCode);
            logPurchaseFailure(productId, responseCode);
            // Failures are also reported to the logging service, as they are for results of the
            // purchase screen.
            return new PurchaseResponse(toResponse(responseCode), null);
        }

        final PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (buyIntent == null) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Google Play gave no buy intent for [%s]", productId);
            return new PurchaseResponse(Response.ERROR, null);
        }

        // The pending purchase is in place before the screen is started, so even an immediate
        // result finds it.
        final PendingPurchase pending = new PendingPurchase(activity, productId, itemType);
        // Fails while another purchase is waiting, which keeps to one purchase at a time.
        if (!_pendingPurchase.compareAndSet(null, pending)) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Purchase of [%s] refused: another purchase is waiting for the store", productId);
            return new PurchaseResponse(Response.ERROR, null);
        }

        try {
            // The screen is started on the UI thread; its result comes back through the activity
            // into handleActivityResult.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to start the Google Play purchase screen");
                        // A screen that cannot start completes the purchase at once, so the await
                        // below returns.
                        pending.complete(new PurchaseResponse(Response.ERROR, null));
                    }
                }
            });

            // Blocks with no timeout until handleActivityResult, handleActivityFinishing or the
            // failure above completes the purchase.
            return pending.await();
        } finally {
            // Clears the slot only if it still holds this purchase, also when the wait was
            // interrupted, so the next purchase can start.
            _pendingPurchase.compareAndSet(pending, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        IInAppBillingService service = connect();
        if (service == null) {
            return null;
        }

        List<Receipt> receipts = new ArrayList<Receipt>();
        try {
            // A refused in-app listing fails the whole call; the subscription listing's result is
            // not checked, so its refusal leaves just the in-app receipts.
            if (!readPurchases(service, ITEM_TYPE_INAPP, receipts)) {
                return null;
            }
            if (isSubscriptionSupported(service)) {
                readPurchases(service, ITEM_TYPE_SUBS, receipts);
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Google Play billing failed to list purchases");
            return null;
        }

        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // Null or empty input gives an empty list without connecting; null is kept for failure.
        List<Product> products = new ArrayList<Product>();
        if (productIds == null || productIds.isEmpty()) {
            return products;
        }

        IInAppBillingService service = connect();
        if (service == null) {
            return null;
        }

        // Subscriptions are not listed as in-app products, so what is left is asked for as
        // subscriptions.
        Set<String> remaining = new LinkedHashSet<String>(productIds);
        try {
            // remaining starts as the distinct ids in input order and readProducts removes each id
            // Play lists, so ids [a, b, s] with a and b in-app leave [s] for the subscription
            // query.
            if (!readProducts(service, ITEM_TYPE_INAPP, remaining, products)) {
                return null;
            }
            // The subscription query is skipped when every id was found as in-app or subscriptions
            // are unsupported; its refusal is not treated as a failure.
            if (!remaining.isEmpty() && isSubscriptionSupported(service)) {
                readProducts(service, ITEM_TYPE_SUBS, remaining, products);
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Google Play billing failed to list products");
            return null;
        }

        return products;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }

        PendingPurchase pending = _pendingPurchase.get();
        // A result with no waiting purchase is still claimed, so the activity does not hand it
        // elsewhere.
        if (pending == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "A Google Play purchase result arrived with no purchase waiting for it");
            return true;
        }

        // complete() ignores a purchase that already has its answer.
        pending.complete(readPurchaseResult(pending.productId, pending.itemType, resultCode, data));
        return true;
    }

    @Override
    public void handleActivityFinishing(PurchasingActivity activity) {
        PendingPurchase pending = _pendingPurchase.get();
        // Only the activity that started the purchase can end it; another activity finishing
        // leaves it waiting.
        if (pending != null && pending.activity == activity) {
            DpsLog.w(DpsLogCategory.PURCHASING, "The activity of the purchase of [%s] finished before the store answered", pending.productId);
            // This unblocks purchase(), which then clears the slot, so a late result from the
            // screen lands in the no-waiter branch of handleActivityResult.
            pending.complete(new PurchaseResponse(Response.ERROR, null));
        }
    }

    // --- Connection ----------------------------------

    /**
     * The bound billing service, waiting for the connection if it is on its way. Null when the
     * Play Store's billing can't be had. On the main thread, where the connection itself arrives,
     * it never waits.
     */
    private IInAppBillingService connect() throws InterruptedException {
        CountDownLatch latch;
        synchronized (_connectionLock) {
            // Fast path when the connection is already up.
            if (_billingService != null) {
                return _billingService;
            }
            // Rebinds after a failed bind or after the unbind below.
            if (!_bound) {
                bind();
                // A failed bind has already counted its latch down and left _bound false, so this
                // answers null at once.
                if (!_bound) {
                    return null;
                }
            }
            // The latch is taken under the lock because onServiceDisconnected may replace it; the
            // wait below uses the one taken here.
            latch = _connectedLatch;
        }

        // The connection callback runs on the main thread, so waiting here would block the very
        // callback being waited for; the current service, possibly null, is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return _billingService;
        }

        // A timeout is only logged; the call goes on and returns whatever service there is.
        if (!latch.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            DpsLog.w(DpsLogCategory.PURCHASING, "No connection to Google Play billing after %d seconds", CONNECT_TIMEOUT_SECONDS);
        }

        synchronized (_connectionLock) {
            // Connected without a service: drop the binding, so the next call binds afresh.
            if (_billingService == null && _bound && latch == _connectedLatch && latch.getCount() == 0) {
                // The latch must still be current (no disconnect replaced it) and counted down (an
                // answer came, not a timeout); after a timeout the binding is kept for the next
                // call.
                unbind();
            }
            return _billingService;
        }
    }

    /** Holds _connectionLock. */
    private void bind() {
        // A fresh latch is made before bindService so the onServiceConnected that follows counts
        // down this one.
        _connectedLatch = new CountDownLatch(1);
        Intent intent = new Intent(BILLING_BIND_ACTION);
        intent.setPackage(PLAY_STORE_PACKAGE);
        try {
            // bindService answers false when no service matches the intent, such as on a device
            // without the Play Store.
            _bound = _context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Not allowed to bind Google Play billing");
            _bound = false;
        }
        if (!_bound) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Google Play billing is not available on this device");
            // Counted down so no caller waits on a bind that failed.
            _connectedLatch.countDown();
        }
    }

    /** Holds _connectionLock. */
    private void unbind() {
        try {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered.
            _context.unbindService(_connection);
        } catch (IllegalArgumentException e) {
            DpsLog.w(DpsLogCategory.PURCHASING, e, "Google Play billing was not bound");
        }
        _bound = false;
    }

    // --- Play calls ----------------------------------

    private boolean isSubscriptionSupported(IInAppBillingService service) throws RemoteException {
        // Asked on every call; nothing is cached.
        return service.isBillingSupported(BILLING_API_VERSION, _context.getPackageName(), ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A product counts as a subscription only when Play lists it as one; a refusal or an empty
     * listing means in-app.
     */
    private boolean isSubscription(IInAppBillingService service, String productId) throws RemoteException {
        if (!isSubscriptionSupported(service)) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(productId);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle details = service.getSkuDetails(BILLING_API_VERSION, _context.getPackageName(), ITEM_TYPE_SUBS, query);
        if (getResponseCode(details) != BILLING_RESPONSE_RESULT_OK) {
            return false;
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        return detailsList != null && !detailsList.isEmpty();
    }

    /**
     * Adds the purchased items of one type to the list, following Play's continuation tokens.
     *
     * @return false if Play refused the listing.
     */
    private boolean readPurchases(IInAppBillingService service, String itemType, List<Receipt> receipts) throws RemoteException, InterruptedException {
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(BILLING_API_VERSION, _context.getPackageName(), itemType, continuationToken);
            int responseCode = getResponseCode(owned);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Google Play refused to list purchases of type %s: response %d", itemType, responseCode);
                return false;
            }

            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseData != null) {
                for (int i = 0; i < purchaseData.size(); i++) {
                    // Signatures are matched to purchase data by index; a missing one is passed as
                    // null.
                    String signature = signatures != null && i < signatures.size() ? signatures.get(i) : null;
                    try {
                        // The Receipt constructor parses the JSON; an entry it rejects is logged
                        // and skipped while the rest of the page is kept.
                        Receipt receipt = new Receipt(purchaseData.get(i), signature, toProductType(itemType));
                        // Cancelled and refunded purchases entitle nothing.
                        if (receipt.googlePurchaseState == Receipt.State.PURCHASED) {
                            receipts.add(receipt);
                        }
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase from Google Play: %s", purchaseData.get(i));
                    } catch (IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase with an unknown state from Google Play: %s", purchaseData.get(i));
                    }
                }
            }

            // Thread.interrupted clears the flag, so the interrupt is passed on as an
            // InterruptedException between pages.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // A missing or empty token ends the loop.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);

        return true;
    }

    /**
     * Adds Play's listing of the remaining ids of one type, taking the ids it lists out of
     * remaining.
     *
     * @return false if Play refused the listing.
     */
    private boolean readProducts(IInAppBillingService service, String itemType, Set<String> remaining, List<Product> products) throws RemoteException, InterruptedException {
        // Copied to a list so remaining can shrink while batches are read.
        List<String> ids = new ArrayList<String>(remaining);
        for (int start = 0; start < ids.size(); start += SKU_DETAILS_BATCH_SIZE) {
            // Batches of at most SKU_DETAILS_BATCH_SIZE: 45 ids give [0,20), [20,40) and [40,45);
            // the subList is copied because the Bundle takes an ArrayList.
            ArrayList<String> batch = new ArrayList<String>(ids.subList(start, Math.min(ids.size(), start + SKU_DETAILS_BATCH_SIZE)));
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", batch);
            Bundle details = service.getSkuDetails(BILLING_API_VERSION, _context.getPackageName(), itemType, query);
            int responseCode = getResponseCode(details);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Google Play refused to list products of type %s: response %d", itemType, responseCode);
                // Products added from earlier batches stay in the list when a later batch is
                // refused.
                return false;
            }

            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList != null) {
                for (String detail : detailsList) {
                    try {
                        JSONObject json = new JSONObject(detail);
                        // productId is required (getString throws without it) while the other
                        // fields fall back to the empty string.
                        Product product = new Product(json.getString("productId"),
                                json.optString("price"),
                                json.optString("price_amount_micros"),
                                json.optString("price_currency_code"),
                                json.optString("description"));
                        products.add(product);
                        // Removing the listed id tells getProducts which ids are still unlisted.
                        remaining.remove(product.id);
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable product from Google Play: %s", detail);
                    }
                }
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }
        return true;
    }

    private PurchaseResponse readPurchaseResult(String productId, String itemType, int resultCode, Intent data) {
        // A result with no data intent counts as a Play error.
        int responseCode = data == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCode(data.getExtras());

        // Both the activity result and Play's response code must be OK for a purchase.
        if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
            DpsLog.i(DpsLogCategory.PURCHASING, "Purchase of [%s] not made: result %d, response %d", productId, resultCode, responseCode);
            // A user cancel is not reported as a failure.
            if (responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED && responseCode != BILLING_RESPONSE_RESULT_OK) {
                logPurchaseFailure(productId, responseCode);
            }
            // A screen cancelled without a response code is the user's cancel.
            return new PurchaseResponse(responseCode == BILLING_RESPONSE_RESULT_OK ? Response.ERROR : toResponse(responseCode), null);
        }

        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (purchaseData == null) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Google Play reported the purchase of [%s] without purchase data", productId);
            return new PurchaseResponse(Response.ERROR, null);
        }

        try {
            Receipt receipt = new Receipt(purchaseData, signature, toProductType(itemType));
            // A receipt for any other product is not accepted as this purchase.
            if (!productId.equals(receipt.productId)) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Google Play answered the purchase of [%s] with a receipt for [%s]", productId, receipt.productId);
                return new PurchaseResponse(Response.ERROR, null);
            }
            if (receipt.googlePurchaseState != Receipt.State.PURCHASED) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Purchase of [%s] is %s", productId, receipt.googlePurchaseState);
                return new PurchaseResponse(Response.ERROR, null);
            }
            return new PurchaseResponse(Response.OK, receipt);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data for [%s]", productId);
        } catch (IllegalArgumentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase data for [%s] with an unknown state", productId);
        }
        return new PurchaseResponse(Response.ERROR, null);
    }

    private void logPurchaseFailure(String productId, int responseCode) {
        _loggingService.logClientEvent(null,
                LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR,
                String.valueOf(responseCode),
                LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                "Google Play answered " + responseCode + " to the purchase of " + productId);
    }

    /**
     * Play leaves the code out when it is OK, and has sent it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle, such as a result intent without extras, counts as an error.
        if (bundle == null) {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            // A long code is narrowed to int.
            return (int) ((Long) code).longValue();
        }
        DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected response code type %s", code.getClass().getName());
        return BILLING_RESPONSE_RESULT_ERROR;
    }

    /** Play's purchase data does not say whether it is a subscription; the type it was listed or bought as does. */
    private static Product.Type toProductType(String itemType) {
        // Every type other than subscriptions maps to SINGLE.
        return ITEM_TYPE_SUBS.equals(itemType) ? Product.Type.SUBSCRIPTION : Product.Type.SINGLE;
    }

    /**
     * A cancelled purchase, an unavailable service, a developer error and the like are all ERROR.
     */
    private static Response toResponse(int responseCode) {
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                return Response.OK;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return Response.ITEM_UNAVAILABLE;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            default:
                return Response.ERROR;
        }
    }

    /**
     * A purchase waiting for the result of Play's purchase screen. Only the first answer counts.
     */
    private static class PendingPurchase {
        final PurchasingActivity activity;
        final String productId;
        final String itemType;
        private final CountDownLatch _answered = new CountDownLatch(1);
        private PurchaseResponse _response;

        PendingPurchase(PurchasingActivity activity, String productId, String itemType) {
            this.activity = activity;
            this.productId = productId;
            this.itemType = itemType;
        }

        /**
         * Synchronized with the count check, so only the first call sets the response and later
         * calls change nothing.
         */
        synchronized void complete(PurchaseResponse response) {
            if (_answered.getCount() > 0) {
                _response = response;
                _answered.countDown();
            }
        }

        PurchaseResponse await() throws InterruptedException {
            // Waits with no timeout; an interrupt ends the wait with InterruptedException.
            _answered.await();
            // Read under the same monitor complete() wrote it under.
            synchronized (this) {
                return _response;
            }
        }
    }
}
