package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link javax.inject.Inject @Inject} annotated constructors and fields for
 * {@link ExternalIntentHandler}.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler>
{
    private Binding<TrackerService> _trackerService;

    public ExternalIntentHandler$$InjectAdapter()
    {
        // Registered as a singleton binding. The last argument names the class requiring it.
        super("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", "members/com.solvilia.dpstips.native_.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Must run before get() or injectMembers(), which both read this binding.
        _trackerService = (Binding<TrackerService>)linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", ExternalIntentHandler.class);
    }

    /**
     * Used internally to create transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectTypeBindings)
    {
        // Listed so the linker resolves the tracker before this binding is used.
        injectTypeBindings.add(_trackerService);
    }

    /**
     * Returns a fully injected instance of {@link ExternalIntentHandler}.
     */
    @Override
    public ExternalIntentHandler get()
    {
        // The constructor already injects from the application graph. injectMembers then assigns
        // the field again from this binding.
        ExternalIntentHandler result = new ExternalIntentHandler();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(ExternalIntentHandler object)
    {
        // A NullPointerException follows here if attach() has not run.
        object._trackerService = _trackerService.get();
    }

}
