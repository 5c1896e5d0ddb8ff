package com.solvilia.dpstips.native_.utils;

import android.content.Context;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AssetUtils.java - DpsTips
 * <p/>
 * Convenience class for checking the availability of assets
 */
@Singleton
public class AssetUtils {
    /**
     * Assets are read through this context's AssetManager.
     */
    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    /**
     * Verifies that the index.html for the currently configured Entitlement Banner exists.
     *
     * @return true if the configured banner exists, false otherwise
     */
    public boolean evaluateBannerAvailability() {
        try {
            // list() returns bare entry names, not paths, so the match is made on the file name
            // alone.
            final String[] assets = _context.getAssets().list("banner");
            for (String asset : assets) {
                if ("index.html".equals(asset))
                    return true;
            }
        } catch (IOException e) {
            // An IOException is logged and treated the same as a missing banner.
            DpsLog.e(DpsLogCategory.WEBVIEW,
                    "Unable to evaluate existence of EntitlementBanner. No Banner will be shown."
            );
        }
        return false;
    }


    /**
     * Verifies the availability of the HTML Runtime to the app
     *
     * @return true if the library's index.html exists, false otherwise
     */
    public boolean isHtmlLibraryAvailable() {
        boolean isAvailable = false;

        try {
            // Performs the same check as for the banner, on the "library" folder. On failure the
            // result stays false.
            isAvailable = Arrays.asList(_context.getAssets().list("library")).contains("index.html");
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return isAvailable;
    }
}
