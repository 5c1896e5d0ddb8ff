/*
 * Provides the single AssetUtils by resolving the Android Context binding and passing it to the
 * constructor.
 */
package com.solvilia.dpstips.native_.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter
        extends Binding<AssetUtils>
        implements Provider<AssetUtils> {
    private Binding<Context> context;

    public AssetUtils$$InjectAdapter() {
        // The true flag registers the binding as a singleton.
        super("com.solvilia.dpstips.native_.utils.AssetUtils", "members/com.solvilia.dpstips.native_.utils.AssetUtils", true,
                AssetUtils.class);
    }


    @Override
    public void attach(Linker linker) {
        // The Context is resolved by type name, so some module in the graph must bind
        // android.content.Context.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }


    @Override
    public AssetUtils get() {
        // This uses constructor injection: the resolved Context is passed in directly, and no
        // fields are injected.
        return new AssetUtils(context.get());
    }

}
