/*
 * Dagger binding that fills the injected signal factory field of CustomVideoControls. attach asks
 * the linker for the factory binding, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies its value into the field, so attach must run before
 * injectMembers.
 */
package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    // Null provide key and a members-prefixed key register this for field injection only; false
    // means not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", CustomVideoControls.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }
  @Override public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
  }
}
