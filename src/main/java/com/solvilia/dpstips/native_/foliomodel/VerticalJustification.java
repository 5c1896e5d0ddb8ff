/*
 * Lists vertical alignments, each tied to a lowercase token that toString returns and fromString
 * matches.
 */
package com.solvilia.dpstips.native_.foliomodel;

public enum VerticalJustification {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    private String _name;

    private VerticalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static VerticalJustification fromString(CharSequence name) {
        if (name != null) {
            for (VerticalJustification value : VerticalJustification.values()) {
                // contentEquals is case-sensitive, so "Top" does not match. A null or unknown name
                // throws instead of returning null.
                if (value.toString().contentEquals(name)) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
