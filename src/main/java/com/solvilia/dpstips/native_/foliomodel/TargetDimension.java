/*
 * Holds an immutable pair of non-negative integer dimensions, with the larger value always stored
 * as wideDimension, and parses such pairs from text. The constructor enforces that ordering, and
 * fromString sorts the two parsed numbers so that either order of input is accepted. Equality and
 * hashing use both fields. toString writes the same "AxB" form that fromString reads, so a value
 * survives a round trip.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a pair of target dimensions.
 */
public class TargetDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int wideDimension;
    public final int narrowDimension;

    public TargetDimension(int wideDimension, int narrowDimension) {
        // Rejects negative values and a wide value smaller than the narrow one. For example, (3,
        // 5) throws, while (5, 5) and (0, 0) pass.
        if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public boolean equals(Object other) {
        boolean equals = true;

        if (other instanceof TargetDimension) {
            TargetDimension dimension = (TargetDimension) other;

            // The same instance counts as equal without comparing fields.
            if (dimension != this) {
                if(this.wideDimension != dimension.wideDimension || this.narrowDimension != dimension.narrowDimension) {
                    equals = false;
                }
            }
        } else {
            equals = false;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Example: 1024x768 gives 1024*37 + 768 = 38656.
        return this.wideDimension * 37 + this.narrowDimension;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%dx%d", this.wideDimension, this.narrowDimension);
    }

    // Cached parsing pattern
    private static Pattern _dimensionParsePattern = null;

    /**
     * Returns a new instance of TargetDimension parsed from a "WxH" string.
     * @param dimensionsString the string containing the width x height
     * @return a new instance
     */
    public static TargetDimension fromString(String dimensionsString) {
        TargetDimension dimension;

        // we'll store the pattern statically for speedier subsequent accesses
        if (_dimensionParsePattern == null) {
            // Compiled once on the first call and reused afterwards. The pattern is a literal
            // lowercase 'x', so "800X600" does not split.
            _dimensionParsePattern = Pattern.compile("x");
        }

        // Null or empty input yields 0x0 instead of throwing.
        if (dimensionsString == null || dimensionsString.isEmpty()) {
            // use default value
            dimension = new TargetDimension(0, 0);
        } else {
            // Trailing empty pieces are dropped, so "800x" yields one piece and throws below.
            // "x600" yields an empty first piece, which makes parseInt throw
            // NumberFormatException, and "1x2x3" yields three pieces and throws.
            String[] splitted = _dimensionParsePattern.split(dimensionsString);
            if (splitted.length != 2) {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }

            int wide, narrow, first, second;
            first = Integer.parseInt(splitted[0]);
            second = Integer.parseInt(splitted[1]);
            // Example: "768x1024" gives first 768 and second 1024, so wide becomes 1024 and narrow
            // becomes 768. Negative numbers parse here but are rejected by the constructor.
            if (first >= second) {
                wide = first;
                narrow = second;
            } else {
                wide = second;
                narrow = first;
            }

            dimension = new TargetDimension(wide, narrow);
        }

        return dimension;
    }
}
