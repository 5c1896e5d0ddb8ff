/*
 * Dagger binding that creates a FullscreenVideoActivity and fills its injected fields. attach()
 * resolves the dependency bindings by their key strings, and must run before get() or
 * injectMembers(), which read those bindings. getDependencies() reports all three as
 * members-injection dependencies. get() constructs the activity and then calls injectMembers(),
 * which sets the two fields and hands the object to the DpsActivity members binding.
 */
package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class file whose primary use is to create new instances of the {@link FullscreenVideoActivity} class
 * by using Dagger's generated code.
 *
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key names the provided type and the "members/" key names its member injector;
    // false marks the binding as not a singleton, so each get() builds a new activity.
    super("com.solvilia.dpstips.native_.content.overlays.FullscreenVideoActivity", "members/com.solvilia.dpstips.native_.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils", FullscreenVideoActivity.class);
    // The "members/" key asks for DpsActivity's member injector rather than for an instance of
    // DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.solvilia.dpstips.native_.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    // Runs after this class's own fields are set, so the @Inject fields declared on DpsActivity
    // are filled on the same object.
    supertype.injectMembers(object);
  }

}
