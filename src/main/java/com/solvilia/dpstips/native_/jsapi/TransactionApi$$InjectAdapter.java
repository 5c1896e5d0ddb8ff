/*
 * Builds and fills TransactionApi instances for Dagger 1's runtime object graph. attach asks the
 * Linker for one binding per injected field, plus one for JsApiService's own injected members.
 * getDependencies reports all of them to the graph, and get creates an instance and fills it
 * through injectMembers. attach must run before get or injectMembers, because the binding fields
 * stay null until then.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.library.operation.OperationManager;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.solvilia.dpstips.native_.jsapi.TransactionApi} that
 * implements static dependency injection (SDI).
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> jsApiServiceBinding;

  public TransactionApi$$InjectAdapter() {
    // The first key is used to provide TransactionApi and the "members/" key to inject an existing
    // instance. The true flag marks the binding as a singleton, which matches the @Singleton
    // annotation on TransactionApi.
    super("com.solvilia.dpstips.native_.jsapi.TransactionApi", "members/com.solvilia.dpstips.native_.jsapi.TransactionApi", true, TransactionApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // The "members/" key requests only JsApiService's field injector, not a way to construct it,
    // so injectMembers can fill the superclass fields of an object it has already created.
    jsApiServiceBinding = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into injectMembersBindings and none into getBindings, because
    // TransactionApi takes every dependency through fields and its constructor takes no arguments.
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(jsApiServiceBinding);
  }

  @Override
  public TransactionApi get() {
    // The instance is built with the no-argument constructor and only then filled, so its fields
    // are null until injectMembers returns.
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    // The superclass members are filled after TransactionApi's five fields, all on the same
    // object.
    jsApiServiceBinding.injectMembers(object);
  }

}
