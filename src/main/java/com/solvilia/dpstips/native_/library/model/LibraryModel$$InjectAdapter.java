/*
 * Tells Dagger's runtime how to build a LibraryModel and fill its injected fields. The linker
 * first calls attach, which stores one binding for each dependency, keyed by its fully qualified
 * type name. getDependencies then reports those bindings, split into constructor inputs and field
 * inputs. get calls the two-argument constructor and then injectMembers, which assigns the seven
 * fields. attach must run before get or injectMembers, or the binding fields are still null and
 * the get() calls on them throw NullPointerException.
 */
package com.solvilia.dpstips.native_.library.model;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.AssetUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code LibraryModel}.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  /**
   * Each of these binding fields stays null until attach runs.
   */
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  /**
   * Holds the binding for the constructor's SignalFactory parameter, kept apart from
   * signalFactoryBinding, which fills the _signalFactory field.
   */
  private Binding<SignalFactory> signalFactoryParamBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;

  public LibraryModel$$InjectAdapter() {
    // Passes the provider key, which is the class name, and the members key, which adds the
    // "members/" prefix; true marks the binding as singleton, matching @Singleton on LibraryModel.
    super("com.solvilia.dpstips.native_.library.model.LibraryModel", "members/com.solvilia.dpstips.native_.library.model.LibraryModel", true, LibraryModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The constructor's two bindings are requested first, and each request names LibraryModel as
    // the class that needs it.
    signalFactoryParamBinding = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", LibraryModel.class);
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    // This is the same key as signalFactoryParamBinding, so the constructor argument and the field
    // both resolve through the one SignalFactory binding.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.solvilia.dpstips.native_.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", LibraryModel.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor inputs go into getBindings and field inputs into injectMembersBindings, so the
    // cycle check sees both kinds of edge.
    getBindings.add(signalFactoryParamBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Returns a fully-injected instance of this class. Note that circular
   * dependencies are not supported; no objects in this instance's
   * dependency graph may depend on the object being constructed.
   */
  @Override
  public LibraryModel get() {
    // The constructor registers a handler on the AuthenticationProvider's signal, so it runs
    // before any field is set and must not use the seven injected fields.
    LibraryModel result = new LibraryModel(signalFactoryParamBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code
   * instance}. Does not inject dependencies into the super class. Ignores
   * any injectable constructor.
   */
  @Override
  public void injectMembers(LibraryModel object) {
    // Fields are assigned in the order listed here, and each get() may construct that dependency
    // on first use.
    object._persistenceManager = persistenceManagerBinding.get();
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._folioFactory = folioFactoryBinding.get();
    object._assetUtils = assetUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
