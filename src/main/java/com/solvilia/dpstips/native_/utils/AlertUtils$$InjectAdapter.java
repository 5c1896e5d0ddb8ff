/*
 * Creates AlertUtils and fills its three injected fields. get calls the no-argument constructor
 * and then injectMembers, which can also populate an existing instance.
 */
package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AlertUtils$$InjectAdapter
        extends Binding<AlertUtils>
        implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;

    public AlertUtils$$InjectAdapter() {
        // The true flag makes this a singleton binding, so one AlertUtils is shared.
        super("com.solvilia.dpstips.native_.utils.AlertUtils", "members/com.solvilia.dpstips.native_.utils.AlertUtils", true, AlertUtils.class);
    }


    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified type name, with AlertUtils recorded
        // as the requester.
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", AlertUtils.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", AlertUtils.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", AlertUtils.class);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are field injections, so they are declared as members bindings, not as get
        // bindings.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
    }


    @Override
    public AlertUtils get() {
        // Construction comes first and field injection second, so the fields stay null inside the
        // constructor.
        AlertUtils result = new AlertUtils();
        injectMembers(result);
        return result;
    }


    @Override
    public void injectMembers(AlertUtils object) {
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
    }

}
