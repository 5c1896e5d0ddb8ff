package com.solvilia.dpstips.native_.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Static collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A new, mutable set of the array's values. Changes to either side do not show on the other.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        Set<T> set = new HashSet<T>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                set.add(array.valueAt(i));
            }
        }
        return set;
    }
}
