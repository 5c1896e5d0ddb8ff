/*
 * Lets Dagger create and inject OtherFolioPart objects. OtherFolioPart declares no injected
 * instance fields of its own, so attach only requests FolioPart's members binding, and
 * injectMembers delegates to it to fill the inherited fields. get uses the package-private no-arg
 * constructor. The false constructor argument marks the binding as not a singleton.
 */
package com.solvilia.dpstips.native_.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart> {
  private Binding<FolioPart> supertype;

  public OtherFolioPart$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.model.OtherFolioPart", "members/com.solvilia.dpstips.native_.model.OtherFolioPart", false, OtherFolioPart.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    supertype = (Binding<FolioPart>) linker.requestBinding("members/com.solvilia.dpstips.native_.model.FolioPart", OtherFolioPart.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public OtherFolioPart get() {
    OtherFolioPart result = new OtherFolioPart();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OtherFolioPart object) {
    supertype.injectMembers(object);
  }
}
