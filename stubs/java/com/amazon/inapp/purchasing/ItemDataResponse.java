/*
 * A stand-in for the Amazon In-App Purchasing SDK (v1) class of this name, not the real thing: only
 * the members the app calls. Requests are answered by the stand-in store in PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final String _requestId;
    private final ItemDataRequestStatus _status;
    private final Map<String, Item> _itemData;
    private final Set<String> _unavailableSkus;

    ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus) {
        _requestId = requestId;
        _status = status;
        _itemData = itemData;
        _unavailableSkus = unavailableSkus;
    }

    public String getRequestId() {
        return _requestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return _status;
    }

    public Map<String, Item> getItemData() {
        return _itemData;
    }

    public Set<String> getUnavailableSkus() {
        return _unavailableSkus;
    }
}
