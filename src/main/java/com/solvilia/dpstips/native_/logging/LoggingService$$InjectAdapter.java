package com.solvilia.dpstips.native_.logging;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} or {@link MembersInjector} base implementation.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, matching @Singleton on the class.
    super("com.solvilia.dpstips.native_.logging.LoggingService", "members/com.solvilia.dpstips.native_.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by these key strings, so each must match the key its type was bound
    // under.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Used internally to gather the dependencies needed for member injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are listed, because the @Inject constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<LoggingService>}.
   */
  @Override
  public LoggingService get() {
    // Fields are null until injectMembers returns, so the instance must not be used between these
    // calls.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<LoggingService>}.
   */
  @Override
  public void injectMembers(LoggingService object) {
    // attach must have run first, otherwise these bindings are null.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
