/*
 * Dagger 1 members injector for FolioPurchase. attach looks up bindings for the entitlement,
 * tracker, purchasing-factory and persistence services, plus Operation's members binding.
 * getDependencies reports all five as members-injection dependencies. injectMembers assigns the
 * four fields and then delegates the inherited ones. attach must run before injectMembers, which
 * reads the bindings it sets.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link FolioPurchase}.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase>
    implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // A null provide key together with a members/ key makes this binding inject fields only; it
    // never constructs a FolioPurchase.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", FolioPurchase.class);
    // The members/ prefix asks for Operation's members injector, so the base class's own injected
    // fields are filled too.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings because no FolioPurchase is constructed here; all five
    // bindings serve field injection only.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    // Each get call resolves the service from its attached binding at injection time, and the
    // subclass fields are set before the superclass members.
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }

}
