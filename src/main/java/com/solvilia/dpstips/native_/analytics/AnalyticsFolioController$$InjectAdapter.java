/*
 * Dagger binding that creates AnalyticsFolioController and fills its two injected fields. attach
 * resolves the FolioViewUtils and TrackerService bindings through the linker, and getDependencies
 * reports both as members-injection dependencies. get builds the controller with its no-argument
 * constructor and then calls injectMembers, which copies each resolved instance into the matching
 * controller field.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AnalyticsFolioController}
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The trailing true marks this binding as a singleton, matching the controller's @Singleton
    // annotation.
    super("com.solvilia.dpstips.native_.analytics.AnalyticsFolioController", "members/com.solvilia.dpstips.native_.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    // Both fields must be attached before this runs; until attach, the binding fields are null.
    object._trackerService = _trackerService.get();
  }

}
