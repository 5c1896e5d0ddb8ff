package com.solvilia.dpstips.native_.purchasing;

import android.content.Intent;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity purchases can be made from. The store's purchase screens are started from it, and
 * their results are handed on to the current purchasing service, where a purchase waits for them.
 * Subclasses inject themselves, which fills the factory.
 */
public abstract class PurchasingActivity extends DpsActivity {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PurchasingService purchasingService = getPurchasingService();
        if (purchasingService != null && purchasingService.handleActivityResult(requestCode, resultCode, data)) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Activity result %d for request %d handed to the purchasing service", resultCode, requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a finishing activity: one recreated after a configuration change still gets the
        // result in its new instance.
        if (isFinishing()) {
            PurchasingService purchasingService = getPurchasingService();
            if (purchasingService != null) {
                purchasingService.handleActivityFinishing(this);
            }
        }
        super.onDestroy();
    }

    private PurchasingService getPurchasingService() {
        if (_purchasingServiceFactory == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "%s was not injected; no purchasing service to hand results to", getClass().getSimpleName());
            return null;
        }
        return _purchasingServiceFactory.getPurchasingService();
    }
}
