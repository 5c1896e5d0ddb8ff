/*
 * Adapts AmazonPurchasingManager's blocking requests to the PurchasingService calls, mapping the
 * store's statuses onto Response values and wrapping each receipt with the user id from the same
 * answer. The manager answers null when called on the main thread, when the answer failed or had
 * an unexpected type, and, except for purchases, after its timeout; each method here turns that
 * null into ERROR or a null list. Receipts are read page by page from Offset.BEGINNING, each
 * answer's offset feeding the next request, and receipts for revoked SKUs are left out.
 */
package com.solvilia.dpstips.native_.purchasing;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Purchasing through the Amazon Appstore. The store shows its own purchase screen and answers
 * through the manager's observer, so activity results play no part.
 */
public class AmazonPurchasingService implements PurchasingService {

    private final AmazonPurchasingManager _manager;

    /**
     * The manager registers itself as the SDK observer in its own constructor, so answers can
     * reach it before any call made here.
     */
    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException {
        // The Amazon store keeps no developer payload.
        com.amazon.inapp.purchasing.PurchaseResponse answer = _manager.requestPurchase(productId);
        // requestPurchase waits with no timeout, so a null here comes only from the main thread, a
        // failed answer or an answer of another type.
        if (answer == null || answer.getPurchaseRequestStatus() == null) {
            return new PurchaseResponse(Response.ERROR, null);
        }

        switch (answer.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                // On OK callers always get a receipt; a success without one is reported as ERROR
                // instead.
                if (answer.getReceipt() == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Amazon reported the purchase of [%s] without a receipt", productId);
                    return new PurchaseResponse(Response.ERROR, null);
                }
                return new PurchaseResponse(Response.OK, new Receipt(answer.getReceipt(), answer.getUserId()));
            case ALREADY_ENTITLED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case INVALID_SKU:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            // Every status not matched above is reported as ERROR, with the status logged.
            default:
                DpsLog.i(DpsLogCategory.PURCHASING, "Amazon purchase of [%s] not made: %s", productId, answer.getPurchaseRequestStatus());
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> receipts = new ArrayList<Receipt>();
        // Pages are read until isMore is false; a single refused or missing page makes the whole
        // listing null rather than partial.
        Offset offset = Offset.BEGINNING;
        PurchaseUpdatesResponse answer;
        do {
            answer = _manager.requestPurchaseUpdates(offset);
            // A null answer includes the manager's 30 second timeout.
            if (answer == null || answer.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Amazon refused to list purchases");
                return null;
            }
            if (answer.getReceipts() != null) {
                for (com.amazon.inapp.purchasing.Receipt receipt : answer.getReceipts()) {
                    // Revoked purchases entitle nothing.
                    if (answer.getRevokedSkus() == null || !answer.getRevokedSkus().contains(receipt.getSku())) {
                        receipts.add(new Receipt(receipt, answer.getUserId()));
                    }
                }
            }
            // The offset from this answer is where the next request continues.
            offset = answer.getOffset();
        } while (answer.isMore());

        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // Null or empty input gives an empty list without asking the store; null is kept to mean
        // the store refused.
        List<Product> products = new ArrayList<Product>();
        if (productIds == null || productIds.isEmpty()) {
            return products;
        }

        // The manager takes a Set, and the copy also drops duplicate ids.
        ItemDataResponse answer = _manager.requestItemData(new HashSet<String>(productIds));
        // Only a missing or FAILED status counts as a refusal; every other status still has its
        // item data read.
        if (answer == null || answer.getItemDataRequestStatus() == null
                || answer.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Amazon refused to list products");
            return null;
        }

        // Products come out in the map's iteration order, not the order of productIds, and ids the
        // store does not return are simply absent.
        if (answer.getItemData() != null) {
            for (Item item : answer.getItemData().values()) {
                // Amazon gives only the formatted price.
                products.add(new Product(item.getSku(), item.getPrice(), null, null, item.getDescription()));
            }
        }
        return products;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the activity that no result belongs to this service.
        return false;
    }

    @Override
    public void handleActivityFinishing(PurchasingActivity activity) {
        // A purchase waits for the store's own answer, which comes whatever the activity does.
    }
}
