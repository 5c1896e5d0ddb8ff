/*
 * Lets Dagger build and fill a FolioFactory. attach fetches the ObjectGraph binding from the
 * linker, and getDependencies reports it as a members-injection dependency. get constructs a
 * factory and then sets its applicationGraph field through injectMembers. attach must run before
 * get or injectMembers, because both read the binding that attach stores.
 */
package com.solvilia.dpstips.native_.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The true argument registers the binding as a singleton, in line with the @Singleton on
    // FolioFactory.
    super("com.solvilia.dpstips.native_.model.FolioFactory", "members/com.solvilia.dpstips.native_.model.FolioFactory", true, FolioFactory.class);
  }

  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
