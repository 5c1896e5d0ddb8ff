/*
 * A stand-in for the Amazon In-App Purchasing SDK (v1) class of this name, not the real thing: only
 * the members the app calls. Requests are answered by the stand-in store in PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onSdkAvailable(boolean isSandboxMode);

    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
