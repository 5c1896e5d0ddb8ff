/*
 * Dagger binding that both constructs Operation objects and injects the three fields every
 * Operation declares. attach resolves the manager, signal factory and executor bindings. get
 * builds an instance with the no-argument constructor and injects it. Subclass adapters such as
 * LoadPreview's also reuse injectMembers through the members key.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link Operation} that provides new instances and injects
 * their members.
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Registered under both a provide key and a members key, and non-singleton, so each get
    // returns a fresh Operation.
    super("com.solvilia.dpstips.native_.library.operation.Operation<T>", "members/com.solvilia.dpstips.native_.library.operation.Operation", false, Operation.class);
  }

  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override public Operation get() {
    Operation result = new Operation();
    // get does not call postConstruct, so the signals stay null and the instance is not registered
    // with OperationManager until that is called.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
