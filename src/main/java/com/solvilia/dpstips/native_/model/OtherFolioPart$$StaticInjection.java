/*
 * Fills the static OtherFolioPart._persistenceManager from the graph: attach resolves the
 * PersistenceManager binding, and inject writes its instance into the field. OtherFolioPart.getDao
 * depends on this having run before its first call.
 */
package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class OtherFolioPart$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", OtherFolioPart.class);
  }

  @Override
  public void inject() {
    OtherFolioPart._persistenceManager = _persistenceManager.get();
  }
}
