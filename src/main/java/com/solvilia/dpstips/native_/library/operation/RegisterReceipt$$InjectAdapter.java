package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link RegisterReceipt}.
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // No provide key, because the class has no injectable constructor. This binding only injects
    // members into instances built elsewhere, as OperationFactory does.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  /**
   * Requests the bindings this binding depends on from the linker.
   */
  @Override 
  @SuppressWarnings("unchecked") 
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", RegisterReceipt.class);
    // The supertype binding fills the fields that Operation itself declares.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    // Both bindings are field dependencies, so both go in the members set.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the members of the given instance, including those of its supertype.
   */
  @Override 
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // RegisterReceipt's own field is set first, then the fields inherited from Operation.
    supertype.injectMembers(object);
  }
}
