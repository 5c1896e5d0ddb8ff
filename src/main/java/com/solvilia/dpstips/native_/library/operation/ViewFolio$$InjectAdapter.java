/*
 * Injects the FolioOpenController field of ViewFolio, then hands the object to Operation's members
 * binding for its inherited fields. attach must be called first, since the binding fields are null
 * until then.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // With a null provide key, this binding only injects into a ViewFolio that has already been
    // built.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.solvilia.dpstips.native_.library.FolioOpenController", ViewFolio.class);
    // The members/ key fetches Operation's member injector, not an Operation instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are reported, because nothing is provided.
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }
}
