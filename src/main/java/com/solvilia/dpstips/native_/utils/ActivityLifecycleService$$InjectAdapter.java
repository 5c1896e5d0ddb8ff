/*
 * Builds the single ActivityLifecycleService by fetching the application and signal factory
 * bindings and passing them to its constructor.
 */
package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter
        extends Binding<ActivityLifecycleService>
        implements Provider<ActivityLifecycleService> {
    private Binding<MainApplication> app;
    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter() {
        // The true flag marks the binding as a singleton, so one service instance is shared across
        // the graph.
        super("com.solvilia.dpstips.native_.utils.ActivityLifecycleService", "members/com.solvilia.dpstips.native_.utils.ActivityLifecycleService", true,
                ActivityLifecycleService.class);
    }


    @Override
    public void attach(Linker linker) {
        // Both lookups are keyed by type name. ActivityLifecycleService is given as the requester
        // for error reporting.
        app = (Binding<MainApplication>) linker.requestBinding("com.solvilia.dpstips.native_.MainApplication", ActivityLifecycleService.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", ActivityLifecycleService.class);
    }


    /**
     * These are constructor arguments, so they go in the get set rather than the members-injection
     * set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(app);
        getBindings.add(signalFactory);
    }


    @Override
    public ActivityLifecycleService get() {
        // Each get call runs the constructor, which registers a new lifecycle listener with the
        // application.
        return new ActivityLifecycleService(app.get(), signalFactory.get());
    }

}
