package com.solvilia.dpstips.native_.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OperationFactory}.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.library.operation.OperationFactory", "members/com.solvilia.dpstips.native_.library.operation.OperationFactory", true, OperationFactory.class);
  }

  /**
   * Requests the bindings this binding depends on from the linker.
   */
  @Override 
  @SuppressWarnings("unchecked") 
  public void attach(Linker linker) {
    // The factory needs the ObjectGraph so it can inject every operation it creates.
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is listed as a members dependency because it fills a field, not a constructor argument.
    injectMembersBindings.add(_applicationGraph);
  }

  /**
   * Constructs an instance and injects its members.
   */
  @Override 
  public OperationFactory get() {
    // The constructor takes no arguments; the graph arrives only through injectMembers.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of the given instance with linked objects.
   */
  @Override 
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
