/*
 * Builds SettingsService instances for a Dagger 1 object graph. attach resolves one binding per
 * constructor dependency, getDependencies reports those bindings to the graph, and get calls the
 * constructor with each binding's value. attach must run before get, because the four binding
 * fields stay null until then.
 */
package com.solvilia.dpstips.native_.configuration;

import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService>
{
    private Binding<ConfigService>        configService;
    private Binding<LocalSettingsReader>  localSettingsReader;
    private Binding<BackgroundExecutor>   backgroundExecutor;
    private Binding<NetworkUtils>         networkUtils;

    /** Constructs a new adapter for com.solvilia.dpstips.native_.configuration.SettingsService. */
    public SettingsService$$InjectAdapter()
    {
        // The arguments are the provide key, the members-injection key, a singleton flag set to
        // true (matching @Singleton on the class), and the requesting class.
        super("com.solvilia.dpstips.native_.configuration.SettingsService", "members/com.solvilia.dpstips.native_.configuration.SettingsService", true, SettingsService.class);
    }

    /** Links the bindings that compose the SettingsService. */
    @Override
    public void attach(Linker linker) {
        // Each request names SettingsService as the requester, so a binding that cannot be
        // resolved is reported against it.
        configService         = (Binding<ConfigService>)linker.requestBinding("com.solvilia.dpstips.native_.configuration.ConfigService", SettingsService.class);
        localSettingsReader   = (Binding<LocalSettingsReader>)linker.requestBinding("com.solvilia.dpstips.native_.configuration.LocalSettingsReader", SettingsService.class);
        backgroundExecutor    = (Binding<BackgroundExecutor>)linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", SettingsService.class);
        networkUtils          = (Binding<NetworkUtils>)linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", SettingsService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are get-bindings; none are members-injection bindings, because SettingsService
        // receives everything through its constructor.
        getBindings.add(configService);
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
    }

    /** Creates a new SettingsService from the linked bindings. */
    @Override
    public SettingsService get() {
        // The argument order must match the SettingsService constructor parameters.
        SettingsService result = new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
        return result;
    }
}
