/*
 * Enumerates three distribution states, each carrying a lowercase name that toString returns and
 * that fromString matches without regard to case.
 */
package com.solvilia.dpstips.native_.model;

public enum DistributionState {
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");

    private String _name;

    DistributionState(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static DistributionState fromString(String name) {
        if (name != null) {
            for (DistributionState state : DistributionState.values()) {
                if (name.equalsIgnoreCase(state.toString())) {
                    return state;
                }
            }
        }

        // A null or unmatched name throws instead of falling back to a default; for example,
        // "Test" gives TEST.
        throw new IllegalArgumentException("Unknown state");
    }
}
