package com.solvilia.dpstips.native_.purchasing;

import android.os.Looper;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.common.util.concurrent.SettableFuture;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Turns the Amazon SDK's asynchronous requests into blocking calls. Each request is matched to its
 * answer by the request id the SDK gives; an answer may arrive before its caller starts waiting.
 * The SDK answers on the main thread, so the calls must not be made there.
 */
public class AmazonPurchasingManager extends BasePurchasingObserver {

    /** The store's own purchase screen may take the user any time; other requests get this long. */
    private static final long REQUEST_TIMEOUT_SECONDS = 30;

    private final ConcurrentHashMap<String, SettableFuture<Object>> _requests = new ConcurrentHashMap<String, SettableFuture<Object>>();

    public AmazonPurchasingManager() {
        super(MainApplication.getAppContext());
        PurchasingManager.registerObserver(this);
    }

    // --- Requests ------------------------------------

    public ItemDataResponse requestItemData(Set<String> skus) throws InterruptedException {
        return await(PurchasingManager.initiateItemDataRequest(skus), ItemDataResponse.class, REQUEST_TIMEOUT_SECONDS);
    }

    public PurchaseResponse requestPurchase(String sku) throws InterruptedException {
        return await(PurchasingManager.initiatePurchaseRequest(sku), PurchaseResponse.class, 0);
    }

    public PurchaseUpdatesResponse requestPurchaseUpdates(Offset offset) throws InterruptedException {
        return await(PurchasingManager.initiatePurchaseUpdatesRequest(offset), PurchaseUpdatesResponse.class, REQUEST_TIMEOUT_SECONDS);
    }

    // --- Observer ------------------------------------

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        DpsLog.i(DpsLogCategory.PURCHASING, "Amazon purchasing available%s", isSandboxMode ? " (sandbox)" : "");
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        answered(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        answered(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        answered(response.getRequestId(), response);
    }

    // --- Matching ------------------------------------

    /**
     * Waits for the answer to a request; a timeout of 0 waits as long as it takes. Null when there
     * is no answer in time.
     */
    private <T> T await(String requestId, Class<T> answerType, long timeoutSeconds) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The answer is delivered on this very thread; waiting would never end.
            _requests.remove(requestId);
            DpsLog.e(DpsLogCategory.PURCHASING, "Amazon purchasing request %s made on the main thread; not waiting for it", requestId);
            return null;
        }

        try {
            SettableFuture<Object> future = futureFor(requestId);
            Object answer = timeoutSeconds > 0 ? future.get(timeoutSeconds, TimeUnit.SECONDS) : future.get();
            return answerType.cast(answer);
        } catch (ExecutionException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Amazon purchasing request %s failed", requestId);
        } catch (TimeoutException e) {
            DpsLog.w(DpsLogCategory.PURCHASING, "No answer to Amazon purchasing request %s after %d seconds", requestId, timeoutSeconds);
        } catch (ClassCastException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unexpected answer to Amazon purchasing request %s", requestId);
        } finally {
            _requests.remove(requestId);
        }
        return null;
    }

    private void answered(String requestId, Object answer) {
        if (requestId == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Amazon purchasing answer without a request id: %s", answer);
            return;
        }
        futureFor(requestId).set(answer);
    }

    private SettableFuture<Object> futureFor(String requestId) {
        SettableFuture<Object> future = _requests.get(requestId);
        if (future == null) {
            SettableFuture<Object> created = SettableFuture.create();
            future = _requests.putIfAbsent(requestId, created);
            if (future == null) {
                future = created;
            }
        }
        return future;
    }
}
