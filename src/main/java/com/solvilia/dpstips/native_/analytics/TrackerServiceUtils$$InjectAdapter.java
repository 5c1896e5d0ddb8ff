/*
 * Dagger binding that builds TrackerServiceUtils for the object graph. attach must run first so
 * the linker can resolve the AlertUtils and PreferencesService bindings. getDependencies then
 * reports both bindings, and get builds an instance from their current values.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.utils.AlertUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // The first key names the provided type, and the second names its members-injection key.
    super("com.solvilia.dpstips.native_.analytics.TrackerServiceUtils", "members/com.solvilia.dpstips.native_.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified class name, with TrackerServiceUtils
    // recorded as the type that requires it.
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  @Override
  public TrackerServiceUtils get() {
    // Both fields are set only in attach, so get must follow attach or these calls meet null.
    TrackerServiceUtils result = new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
    return result;
  }

}
