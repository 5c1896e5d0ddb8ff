/*
 * Dagger binding that builds PersistenceUtils with its no-argument constructor. It has no
 * dependencies, so it overrides neither attach nor getDependencies.
 */
package com.solvilia.dpstips.native_.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link PersistenceUtils}.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    // The null-free provide key and the true flag register it as an injectable singleton.
    super("com.solvilia.dpstips.native_.library.operation.PersistenceUtils", "members/com.solvilia.dpstips.native_.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  /**
   * Constructs a new instance.
   */
  @Override 
  public PersistenceUtils get() {
    // A new instance on each get(); sharing one instance is left to the singleton flag above.
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }
}
