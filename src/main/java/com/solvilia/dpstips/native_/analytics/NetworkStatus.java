/*
 * Online or offline network status; toString gives the lowercase label "online" or "offline".
 */
package com.solvilia.dpstips.native_.analytics;

public enum NetworkStatus {
    ONLINE("online"),
    OFFLINE("offline");

    NetworkStatus(String status) {
        _status = status;
    }

    public String toString() {
        return _status;
    }

    // ------------------------------ PROPERTIES ------------------------------------
    String _status;
}
