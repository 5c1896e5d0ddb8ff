/*
 * Dagger binding that builds StorageLocationFactory with its no-argument constructor; with no
 * dependencies it needs no attach or getDependencies, and get just returns a new instance.
 */
package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
        implements Provider<StorageLocationFactory> {

    public StorageLocationFactory$$InjectAdapter() {
        // The true flag registers the binding as a singleton, so the graph reuses the first
        // instance get returns.
        super("com.solvilia.dpstips.native_.utils.StorageLocationFactory", "members/com.solvilia.dpstips.native_.utils.StorageLocationFactory", true,
                StorageLocationFactory.class);
    }

    /**
     * Returns a new fully injected instance.
     */
    @Override
    public StorageLocationFactory get() {
        StorageLocationFactory result = new StorageLocationFactory();
        return result;
    }
}
