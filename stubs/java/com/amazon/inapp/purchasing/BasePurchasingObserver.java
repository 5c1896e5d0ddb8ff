/*
 * A stand-in for the Amazon In-App Purchasing SDK (v1) class of this name, not the real thing: only
 * the members the app calls. Requests are answered by the stand-in store in PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {

    /** The real SDK keeps the context for its own screens; this stand-in has none. */
    public BasePurchasingObserver(Context context) {}

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {}

    @Override
    public void onItemDataResponse(ItemDataResponse response) {}

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {}

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
}
