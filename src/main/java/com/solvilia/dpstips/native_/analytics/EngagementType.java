/*
 * Labels how an overlay was engaged; toString gives the analytics text, such as "auto-start" for
 * AUTO_STARTED.
 */
package com.solvilia.dpstips.native_.analytics;

public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start")
    ;

    EngagementType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    // ------------------------------ PRIVATE -----------------------------------
    private String _name;
}
