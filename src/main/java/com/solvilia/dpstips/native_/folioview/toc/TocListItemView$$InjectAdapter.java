/*
 * Fills TocListItemView's BitmapFactory field from the Dagger 1 graph. attach links the binding
 * and injectMembers assigns its instance; the view triggers this from its constructor through
 * inject(this).
 */
package com.solvilia.dpstips.native_.folioview.toc;

import com.solvilia.dpstips.native_.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link TocListItemView}
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    // The null provide key means this binding only fills the fields of views created by inflation
    // and never builds them; false marks it as not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.folioview.toc.TocListItemView", false, TocListItemView.class);
  }

  @Override
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", TocListItemView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectedMembersBindings) {
    // Reported as an injected-member dependency, so the graph links it together with this binding.
    injectedMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    object._bitmapFactory = _bitmapFactory.get();
  }
}
