/*
 * Connects TocListAdapter to the Dagger 1 object graph. attach resolves the ThreadUtils binding by
 * its key, getDependencies reports that binding, and injectMembers copies its instance into the
 * adapter's field.
 */
package com.solvilia.dpstips.native_.folioview.toc;

import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link TocListAdapter}
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    super(null, "members/com.solvilia.dpstips.native_.folioview.toc.TocListAdapter", false, TocListAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    // Must run before injectMembers, because until then _threadUtils is null and get() would
    // throw.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectedMembersBindings) {
    injectedMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(TocListAdapter object) {
    // Assigns the package-private field directly, so this class has to stay in the adapter's
    // package.
    object._threadUtils = _threadUtils.get();
  }
}
