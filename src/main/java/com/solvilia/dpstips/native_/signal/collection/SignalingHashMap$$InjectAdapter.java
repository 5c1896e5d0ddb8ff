/*
 * Supplies SignalingHashMap instances under its generic-type key. The binding is not a singleton
 * and has no dependencies, so each get call returns a new empty map.
 */
package com.solvilia.dpstips.native_.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter
        extends Binding<SignalingHashMap>
        implements Provider<SignalingHashMap> {
    public SignalingHashMap$$InjectAdapter() {
        super("com.solvilia.dpstips.native_.signal.collection.SignalingHashMap<K, V>", "members/com.solvilia.dpstips.native_.signal.collection.SignalingHashMap", false,
                SignalingHashMap.class);
    }


    @Override
    public SignalingHashMap get() {
        return new SignalingHashMap();
    }

}
