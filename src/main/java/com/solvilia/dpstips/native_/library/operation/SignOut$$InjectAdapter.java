/*
 * Builds and fills SignOut instances for the Dagger 1 runtime graph. attach asks the Linker for
 * one binding per injected SignOut field, plus a members-only binding for Operation.
 * getDependencies reports those same seven bindings to the graph. get creates a SignOut and hands
 * it to injectMembers, which copies each binding's value into the matching field and then lets the
 * Operation binding fill the inherited fields. attach must run before get or injectMembers,
 * because until then every binding field is null.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which injects the members of
 * {@code com.solvilia.dpstips.native_.library.operation.SignOut}.
 * Other types required to inject dependencies for {@code com.solvilia.dpstips.native_.library.operation.SignOut}
 * are injected.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Members-only binding for the superclass, so Operation's own injected fields are filled too.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // The first key is the provider key and the second, prefixed with members/, is the
    // members-injection key; false marks the binding as not a singleton, so every get call builds
    // a new SignOut.
    super("com.solvilia.dpstips.native_.library.operation.SignOut", "members/com.solvilia.dpstips.native_.library.operation.SignOut", false, SignOut.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", SignOut.class);
    // Requested with the members/ key because only field injection of Operation is wanted, not
    // construction of an Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", SignOut.class, false, true);
  }

  /**
   * Used internally to create and inject dependencies types
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings are listed as members-injection dependencies and none as constructor
    // dependencies, matching that get builds SignOut with its no-argument constructor.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of  {@code com.solvilia.dpstips.native_.library.operation.SignOut}.
   * Fields are injected before the instance is returned.
   */
  @Override
  public SignOut get() {
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance
   * of  {@code com.solvilia.dpstips.native_.library.operation.SignOut}.
   */
  @Override
  public void injectMembers(SignOut object) {
    // Each binding's get result is stored straight into the field; if attach has not run, the
    // binding is still null and this throws.
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // Inherited fields are filled last, after SignOut's own fields.
    supertype.injectMembers(object);
  }

}
