/*
 * Dagger binding that builds AnalyticsAppStartCloseMonitor and fills its one injected field.
 * attach must run first so the linker can resolve the SharedPreferencesFactory binding.
 * getDependencies reports that binding as a members-injection dependency. get builds the monitor
 * with the no-argument constructor and then calls injectMembers, which copies the resolved factory
 * into the monitor's field.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AnalyticsAppStartCloseMonitor}
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
        implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The trailing true marks this binding as a singleton, matching the monitor's @Singleton
    // annotation.
    super("com.solvilia.dpstips.native_.analytics.AnalyticsAppStartCloseMonitor", "members/com.solvilia.dpstips.native_.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  @Override public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    // Requires attach to have run first, since the binding field stays null until then.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
