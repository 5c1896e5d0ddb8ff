/*
 * Dagger 1 members injector for FolioParse. attach looks up the OperationFactory binding and
 * Operation's members binding through the Linker. getDependencies reports both as
 * members-injection dependencies. injectMembers fills _operationFactory and then lets the
 * Operation binding inject the inherited fields.
 */
package com.solvilia.dpstips.native_.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link FolioParse}.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse>
    implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    super(null, "members/com.solvilia.dpstips.native_.library.operation.FolioParse", false, FolioParse.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationFactory", FolioParse.class);
    // The members/ key asks for Operation's members injector, so fields declared on the base class
    // are injected as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", FolioParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
