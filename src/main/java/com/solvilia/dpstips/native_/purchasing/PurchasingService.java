package com.solvilia.dpstips.native_.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * One store's purchasing. The blocking calls wait for the store's answer and must be made from a
 * background thread.
 */
public interface PurchasingService {

    /**
     * The store's answer to a purchase. A cancelled purchase dialog is an ERROR, like a failed one.
     */
    enum Response {
        OK,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ERROR
    }

    /**
     * The answer of {@link #purchase}. The receipt is set only with OK; callers may fill it in
     * later, for example from {@link #getReceipts()} after ITEM_ALREADY_OWNED.
     */
    class PurchaseResponse {
        public Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            return "PurchaseResponse[" + response + ", " + (receipt == null ? "no receipt" : receipt.productId) + "]";
        }
    }

    /**
     * Buys a product. Blocks until the store has answered, which may include the store's own
     * purchase screen started from the activity.
     *
     * @param activity the activity the store's screens are started from; it hands their results
     *                 back through {@link #handleActivityResult}.
     * @param productId the SKU.
     * @param developerPayload text the store keeps with the purchase.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;

    /**
     * The receipts the store holds for this user, or null when the store could not be asked.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * The store's listing of those products it knows, or null when the store could not be asked.
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;

    /**
     * An activity result reached the purchasing activity.
     *
     * @return true if it belonged to this service.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The purchasing activity is finishing: a purchase waiting on one of its screens gets no answer
     * any more.
     */
    void handleActivityFinishing(PurchasingActivity activity);
}
