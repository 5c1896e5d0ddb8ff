/*
 * Dagger binding that creates the singleton OperationManager through its constructor. It obtains
 * the BackgroundExecutor binding from the linker and passes its value as the constructor argument.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OperationManager}.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on OperationManager.
    super("com.solvilia.dpstips.native_.library.operation.OperationManager", "members/com.solvilia.dpstips.native_.library.operation.OperationManager", true, OperationManager.class);
  }

  /**
   * Requests the bindings this binding depends on from the linker.
   */
  @Override 
  @SuppressWarnings("unchecked") 
  public void attach(Linker linker) {
    // Resolves the executor binding during linking; get() relies on this having run.
    executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Recorded as a get-time dependency, because the executor is a constructor argument rather
    // than an injected field.
    getBindings.add(executor);
  }

  @Override 
  public OperationManager get() {
    // Each call constructs a manager, which immediately starts precomputing an operation id on the
    // executor.
    return new OperationManager(executor.get());
  }
}
