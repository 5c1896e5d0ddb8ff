/*
 * Dagger 1 binding that builds TrackerService and fills its injected fields. attach asks the
 * Linker for one binding per dependency. getDependencies reports the two constructor bindings as
 * get-time dependencies and the six field bindings as members-injection dependencies. get calls
 * the constructor and then injectMembers. attach must run before get or injectMembers, because
 * every binding field is null until then.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link TrackerService}, or members of
 * that class.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements MembersInjector<TrackerService>, Provider<TrackerService> {
  /**
   * This and the next binding feed only the constructor arguments. The same two types are
   * requested again as field bindings, so injectMembers reassigns _preferenceService and
   * _signalFactory after construction.
   */
  private Binding<PreferencesService> constructorPreferenceServiceBinding;
  private Binding<SignalFactory> constructorSignalFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<OmnitureTracker> defaultTrackerBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<NetworkUtils> networkUtilsBinding;
  private Binding<PreferencesService> preferenceServiceBinding;

  public TrackerService$$InjectAdapter() {
    // Registers under both the provide key and the members key. The true flag marks this as a
    // singleton binding, matching @Singleton on TrackerService.
    super("com.solvilia.dpstips.native_.analytics.TrackerService", "members/com.solvilia.dpstips.native_.analytics.TrackerService", true, TrackerService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    constructorPreferenceServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", TrackerService.class);
    constructorSignalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", TrackerService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", TrackerService.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", TrackerService.class);
    defaultTrackerBinding = (Binding<OmnitureTracker>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.OmnitureTracker", TrackerService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", TrackerService.class);
    networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", TrackerService.class);
    preferenceServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", TrackerService.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(constructorPreferenceServiceBinding);
    getBindings.add(constructorSignalFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(defaultTrackerBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(networkUtilsBinding);
    injectMembersBindings.add(preferenceServiceBinding);
  }

  @Override public TrackerService get() {
    // The constructor can only use its two parameters, because the six injected fields are still
    // null while it runs.
    TrackerService result = new TrackerService(constructorPreferenceServiceBinding.get(), constructorSignalFactoryBinding.get());
    // The fields are filled after construction, so a TrackerService obtained here is complete
    // before it is returned.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TrackerService object) {
    // Each value comes from its own binding's get(). The preference service and signal factory
    // assigned here replace the instances the constructor stored.
    object._settingsService = settingsServiceBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._defaultTracker = defaultTrackerBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._networkUtils = networkUtilsBinding.get();
    object._preferenceService = preferenceServiceBinding.get();
  }
}
