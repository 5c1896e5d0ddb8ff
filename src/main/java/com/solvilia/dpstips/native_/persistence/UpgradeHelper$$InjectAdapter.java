package com.solvilia.dpstips.native_.persistence;

import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.SharedPreferencesFactory;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<UpgradeHelper>} implementation which satisfies dependencies
 * of instances of UpgradeHelper through Dagger. It is used
 * internally by Dagger so it probably should never be used directly.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    /**
     * These are filled by attach(); get() and injectMembers() need attach() to have run first.
     */
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    /**
     * Constructs an {@code UpgradeHelper$$InjectAdapter} instance.
     */
    public UpgradeHelper$$InjectAdapter() {
        // The arguments are the provider key, the members-injection key, the singleton flag (true,
        // matching @Singleton) and the class that requires the bindings.
        super("com.solvilia.dpstips.native_.persistence.UpgradeHelper",
              "members/com.solvilia.dpstips.native_.persistence.UpgradeHelper",
              true, UpgradeHelper.class);
    }

    /**
     * Will be called at some point in time to find the dependencies.
     *
     * @param linker the linker which should be used to find dependencies.
     */
    @Override
    public void attach(Linker linker) {
        // UpgradeHelper.class is passed as the requiring class so that a missing binding can be
        // traced back to it.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.SharedPreferencesFactory", UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
    }

    /**
     * Returns the binding's dependencies.
     *
     * @param getBindings Set of dependencies
     * @param injectMembersBindings Set of member injection dependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four dependencies are field injections. None goes into getBindings because the
        // constructor takes no arguments.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }

    /**
     * Returns a newly-created {@code UpgradeHelper} instance, which has
* all of its dependencies satisfied.
     */
    @Override
    public UpgradeHelper get() {
        // The instance is built with its no-argument constructor, and its fields stay null until
        // injectMembers assigns them.
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies for a given {@code UpgradeHelper} instance.
     */
    @Override
    public void injectMembers(UpgradeHelper object) {
        // These assignments must match the @Inject fields of UpgradeHelper. The fields are
        // package-private, so this adapter, which is in the same package, can set them.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }

}
