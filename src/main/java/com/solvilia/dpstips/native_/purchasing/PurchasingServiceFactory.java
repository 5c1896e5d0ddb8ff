package com.solvilia.dpstips.native_.purchasing;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {

    @Inject
    SettingsService  _settingsService;

    @Inject
    LoggingService  _loggingService;

    @Inject
    public PurchasingServiceFactory() {}

    /**
     * The currently enabled PurchasingService.
     */
    private PurchasingService enabledPurchasingService = null;

    /**
     * Get the Purchasing Service for the configured marketplace, creating it on first use.
     *
     * @return {@link PurchasingService} that is currently enabled.
     */
    public synchronized PurchasingService getPurchasingService() {

        // Created once and cached, so a later marketplace change is not picked up. For any
        // marketplace other than GOOGLE or AMAZON nothing is cached, null is returned, and the
        // check runs again on the next call.
        if (enabledPurchasingService == null) {

            // Check and see what marketplace has been set
            if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {

               DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
               enabledPurchasingService = new GooglePurchasingService(_loggingService);
            }
            else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {

               DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");

               // Unlike the Google service, the Amazon service is built with its own new manager,
               // not the injected logging service.
               enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }

        return enabledPurchasingService;
    }
}
