/*
 * Maps each supported overlay type to the exact token it is written as. fromString returns the
 * matching value or throws.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

/**
 * Contains the list of supported overlay types.
 */
public enum OverlayType {

    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    /**
     * Tokens are not always the lowercase enum name. This one is "360", and SCROLLABLE_FRAME below
     * contains a space.
     */
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");


    private String _name;

    OverlayType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static OverlayType fromString(String name) {
        if (name != null) {
            for (OverlayType value : OverlayType.values()) {
                // Matching is exact and case-sensitive, so "Video" fails. A null or unknown name
                // throws IllegalArgumentException.
                if (name.equals(value.toString())) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException("Unknown overlay type");
    }
}
