/*
 * Two screen orientations, each of whose toString returns the label passed to its constant rather
 * than the constant's name.
 */
package com.solvilia.dpstips.native_.model;

/**
 * Describes an orientation.
 */

public enum Orientation {
    
    PORTRAIT(/* $NON-NLS-1$ */"Portrait"),

    LANDSCAPE(/* $NON-NLS-1$ */"Landscape");

    String _orientation;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    public String toString() {
        return _orientation;
    }
}
