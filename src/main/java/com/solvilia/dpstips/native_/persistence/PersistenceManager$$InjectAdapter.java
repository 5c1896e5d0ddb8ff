/*
 * Dagger binding for PersistenceManager. It constructs the manager with no arguments and then
 * assigns the cache and open-helper fields. Both come from singleton bindings, so every manager
 * shares them. There is no supertype binding because PersistenceManager extends only Object.
 */
package com.solvilia.dpstips.native_.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager>
    implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.persistence.PersistenceManager", "members/com.solvilia.dpstips.native_.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies, since nothing is passed to the constructor.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PersistenceManager object) {
    // createDao reads both fields, so a manager built without this method leaves them null and
    // cannot create a Dao.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }

}
