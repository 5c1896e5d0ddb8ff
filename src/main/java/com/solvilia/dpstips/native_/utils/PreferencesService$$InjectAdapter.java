package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService>
        implements Provider<PreferencesService> {
    /**
     * Resolved in attach() before get() can run. Until then get() would fail on a null binding.
     */
    private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

    public PreferencesService$$InjectAdapter() {
        // The first key is what other bindings request to obtain this type, the second names its
        // member injection, and true marks it singleton.
        super("com.solvilia.dpstips.native_.utils.PreferencesService", "members/com.solvilia.dpstips.native_.utils.PreferencesService", true,
                PreferencesService.class);
    }

    /**
     * Links bindings required by this binding.
     *
     * @param linker the linker that can retrieve bindings for dependencies of
     *             this binding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
                "com.solvilia.dpstips.native_.utils.SharedPreferencesFactory", PreferencesService.class);
    }

    /**
     * Adds bindings required by this binding to {@code getBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Goes to getBindings because the factory is passed to the constructor rather than
        // injected into a field.
        getBindings.add(sharedPreferencesFactory);
    }

    /**
     * Returns a new fully injected instance.
     */
    @Override
    public PreferencesService get() {
        // Builds a new instance on every call. Only the singleton flag makes one instance shared.
        PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
        return result;
    }
}
