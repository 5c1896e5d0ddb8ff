/*
 * Dagger binding that builds SharedPreferencesFactory through its no-argument constructor; it has
 * no dependencies, so it overrides neither attach nor getDependencies.
 */
package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
        implements Provider<SharedPreferencesFactory> {

    public SharedPreferencesFactory$$InjectAdapter() {
        // The first key is the provider key and the second the members key; true registers the
        // binding as a singleton, matching @Singleton.
        super("com.solvilia.dpstips.native_.utils.SharedPreferencesFactory", "members/com.solvilia.dpstips.native_.utils.SharedPreferencesFactory", true,
                SharedPreferencesFactory.class);
    }

    /**
     * Returns a new fully injected instance.
     */
    @Override
    public SharedPreferencesFactory get() {
        SharedPreferencesFactory result = new SharedPreferencesFactory();
        return result;
    }
}
