/*
 * A stand-in for the Amazon In-App Purchasing SDK (v1) class of this name, not the real thing: only
 * the members the app calls. Requests are answered by the stand-in store in PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String _value;

    private Offset(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return _value;
    }
}
