/*
 * Dagger binding for ModelObjectCache. get uses the no-argument constructor and then injects the
 * application ObjectGraph into the cache. The cache later uses that graph to inject model objects
 * as they are put into it.
 */
package com.solvilia.dpstips.native_.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
    implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.persistence.ModelObjectCache", "members/com.solvilia.dpstips.native_.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are member-injection dependencies because the constructor takes no arguments.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override public ModelObjectCache get() {
    // Until injectMembers runs, applicationGraph is null, and a put of a PostConstruct object that
    // should be post-constructed would throw a NullPointerException.
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ModelObjectCache object) {
    // The field is package-private and assigned directly, so this class must stay in the same
    // package as ModelObjectCache.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
