/*
 * Dagger members-injection binding for OverlayTracker: attach asks the linker for the
 * FolioViewUtils and TrackerService bindings, getDependencies reports them as member-injection
 * dependencies, and injectMembers writes their current values into a tracker's fields. attach must
 * run before injectMembers, since both binding fields start null.
 */
package com.solvilia.dpstips.native_.analytics.overlays;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // With no provide key, this binding only fills the fields of trackers built elsewhere, and it
    // is not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
