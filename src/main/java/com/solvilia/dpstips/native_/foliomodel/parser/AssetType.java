/*
 * Lists the asset kinds the parser accepts, each with a text token.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("web");

    private String _name;

    private AssetType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    static AssetType fromString(String name) {
        for (AssetType value : values()) {
            // Matching ignores case, so "WEB" yields HTML. A null name throws NullPointerException
            // here rather than IllegalArgumentException.
            if (name.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }

        throw new IllegalArgumentException("Unknown asset type");
    }
}
