/*
 * A stand-in for the Amazon In-App Purchasing SDK (v1) class of this name, not the real thing: only
 * the members the app calls. Requests are answered by the stand-in store in PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final String _requestId;
    private final String _userId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;
    private final Set<String> _revokedSkus;
    private final Offset _offset;
    private final boolean _isMore;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            Set<String> revokedSkus, Offset offset, boolean isMore) {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipts = receipts;
        _revokedSkus = revokedSkus;
        _offset = offset;
        _isMore = isMore;
    }

    public String getRequestId() {
        return _requestId;
    }

    public String getUserId() {
        return _userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return _status;
    }

    public Set<Receipt> getReceipts() {
        return _receipts;
    }

    public Set<String> getRevokedSkus() {
        return _revokedSkus;
    }

    public Offset getOffset() {
        return _offset;
    }

    public boolean isMore() {
        return _isMore;
    }
}
