/*
 * Gives Dagger's runtime the field injection for GetFolioInfo. attach looks up one binding for
 * each of the seven injected services and one for the Operation supertype's members.
 * getDependencies hands all eight bindings to the linker. injectMembers copies an instance from
 * each service binding into the matching package-private field, then lets the supertype binding
 * fill Operation's own fields. attach must run before injectMembers, because the binding fields
 * stay null until the linker has resolved them.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // The null provide key makes this a members-only binding. It can fill the fields of a
    // GetFolioInfo that already exists but cannot construct one, and it is looked up by the
    // "members/" key.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.solvilia.dpstips.native_.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.solvilia.dpstips.native_.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", GetFolioInfo.class);
    // This key uses the "members/" prefix, so it asks for the injector of Operation's fields
    // rather than for an Operation instance. The extra flags are passed this way so that Operation
    // can be linked even if it has nothing of its own to inject.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members set and none into the get set, because this adapter
    // only injects fields and never builds a GetFolioInfo.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(GetFolioInfo object) {
    // Each get() asks its binding for an instance. Whether callers share one object or each get a
    // new one depends on how that binding is scoped, not on this adapter.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Operation's fields are injected last, after every GetFolioInfo field has been set.
    supertype.injectMembers(object);
  }

}
