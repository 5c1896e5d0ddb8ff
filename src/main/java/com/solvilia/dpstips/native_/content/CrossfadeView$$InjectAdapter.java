/*
 * Dagger member-injection binding for CrossfadeView: attach resolves the ThreadUtils binding
 * through the linker, getDependencies reports it, and injectMembers copies its current instance
 * into the view's field, so attach must run before injection.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView>
{
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // No provide key and not a singleton: this binding only fills fields of views built elsewhere.
    super(null, "members/com.solvilia.dpstips.native_.content.CrossfadeView", false, CrossfadeView.class);
  }
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }
  @Override public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }
}
