/*
 * Dagger binding that fills the injected SignalFactory field of an existing ContentViewModel; it
 * cannot construct one, since the provide key passed to the super constructor is null and the
 * binding is not a singleton.
 */
package com.solvilia.dpstips.native_.folioview.model;

import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    super(null, "members/com.solvilia.dpstips.native_.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", ContentViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * attach must have run first, or _signalFactory is still null here.
   */
  @Override public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
