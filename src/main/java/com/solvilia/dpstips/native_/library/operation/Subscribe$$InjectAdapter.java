/*
 * Injects the two fields of Subscribe, then passes the same object to the members binding of
 * Operation so that inherited injected fields are filled as well. attach must run before
 * injectMembers, because the binding fields stay null until then and calling get() on them would
 * throw NullPointerException.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // A null provide key means this binding can only inject members into a Subscribe that already
    // exists; it never creates one. The false marks it as non-singleton.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.solvilia.dpstips.native_.model.FolioFactory", Subscribe.class);
    // The members/ key asks for Operation's member injector rather than an Operation instance, so
    // only the superclass's fields are handled there.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are reported, since this binding provides no instances and adds nothing
    // to getBindings.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Delegates to Operation's members binding so the inherited injected fields are filled on the
    // same object.
    supertype.injectMembers(object);
  }
}
