/*
 * Names the device orientations reported to analytics, each carrying the label that toString
 * returns; isFlipped groups the two flipped variants.
 */
package com.solvilia.dpstips.native_.analytics;

public enum AnalyticsOrientation {
    PORTRAIT("Portrait"),
    PORTRAIT_FLIPPED("PortraitFlipped"),
    LANDSCAPE("Landscape"),
    LANDSCAPE_FLIPPED("LandscapeFlipped"),
    /**
     * OTHER carries no label, so its toString returns null rather than a string.
     */
    OTHER(null);

    AnalyticsOrientation(String orientation) {
        _orientation = orientation;
    }

    public String toString() {
        return _orientation;
    }

    /**
     * True only for PORTRAIT_FLIPPED and LANDSCAPE_FLIPPED; OTHER counts as not flipped.
     */
    public boolean isFlipped() {
        return this == AnalyticsOrientation.PORTRAIT_FLIPPED ||
                this == AnalyticsOrientation.LANDSCAPE_FLIPPED;
    }

    // ------------------------------ PROPERTIES ------------------------------------
    String _orientation;
}
