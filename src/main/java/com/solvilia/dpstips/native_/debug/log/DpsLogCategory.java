/*
 * Lists the log categories, each holding a Logcat tag and an enabled flag that DpsLog checks
 * before writing. The one-argument constructor normalizes the tag and leaves the category enabled.
 * The two-argument form chains to it and then overrides the flag, which here turns off
 * PREVIEW_IMAGES and RENDERER.
 */
package com.solvilia.dpstips.native_.debug.log;

/**
 * Categories that define where the log item was generated, each of which can be enabled or disabled
 */
public enum DpsLogCategory {

    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    INSTANTVIEWING("INSTANT VIEWING"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    private final String _tag;
    /**
     * Defaults to true and is set only by the constructors, since the enum has no setter.
     */
    private boolean _isEnabled = true;

    DpsLogCategory(String tag) {
        // A null tag becomes a placeholder, so getTag never returns null.
        if (tag == null) {
            tag = "INVALIDTAG";
        }

        // Log tags are cut to at most 23 characters.
        if (tag.length() > 23) {
            // Older Android versions reject tags longer than 23 characters. EXTERNAL INTENT
            // HANDLER is exactly 23 characters and stays whole.
            tag = tag.substring(0, 23);
        }

        _tag = tag;
    }

    DpsLogCategory(String tag, boolean isEnabled) {
        this(tag);
        // Assigned after this(tag), so it replaces the default of true.
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getTag() {
        return _tag;
    }
}
