package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.google.common.base.Strings;

public enum AnalyticsMarketPlace {
    /**
     * AMAZON store.
     */
    AMAZON_STORE("amazonStore"),
    /**
     * GOOGLE store.
     */
    ANDROID_STORE("androidStore"),
    /**
     * SAMSUNG store.
     */
    SAMSUNG_STORE("samsungStore"),
    /**
     * OTHER store.
     */
    OTHER_STORE("otherStore"),
    /**
     * No marketplace.
     */
    NONE("");

    /**
     * The value reported to analytics, returned by toString.
     */
    String _marketPlace;

    /**
     * Creates an AnalyticsMarketPlace with the value reported to analytics.
     *
     * @param marketPlace The analytics value of the marketplace
     */
    AnalyticsMarketPlace(String marketPlace){
        _marketPlace = marketPlace;
    }

    @Override
    public String toString() {
        return _marketPlace;
    }


    /**
     * Returns the type of Marketplace used to serve the contents of the application using the
     * installer package name. <br>
     *     <p> Note that installer package names are arbitrary and provided by the developer of the
     *     App Store. Package name are for the most common installers
     *     </p>
     *
     * @param   installerPackageName    The package name of the app that installed this package.
     *                                  Could be null or empty
     * @return AnalyticsMarketPlace representing the installer
     */
    public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName){

        // A null or empty installer name maps to NONE, not OTHER_STORE.
        if(Strings.isNullOrEmpty(installerPackageName)){
            return NONE;
        }

        // Prefix match, so any installer name that starts with this package name also counts.
        if (installerPackageName.startsWith("com.android.vending")) {
            return ANDROID_STORE;
        }

        if (installerPackageName.startsWith("com.amazon.venezia")) {
            return AMAZON_STORE;
        }

        if (installerPackageName.startsWith("com.sec.android.app.samsungapps")) {
            return SAMSUNG_STORE;
        }

        // Any non-empty installer that is not listed is reported as OTHER_STORE.
        return OTHER_STORE;
    }

    /**
     * Returns AnalyticsMarketPlace enum type from Marketplace
     *
     * @param marketplace {@link Marketplace} instance
     * @return corresponding AnalyticsMarketPlace type
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
        // A null or unlisted Marketplace gives NONE, never OTHER_STORE.
        return marketplace == Marketplace.GOOGLE ? ANDROID_STORE
                : marketplace == Marketplace.AMAZON ? AMAZON_STORE
                : marketplace == Marketplace.SAMSUNG ? SAMSUNG_STORE : NONE;
    }
}
