/*
 * Fills the static PersistenceManager field of BaseFolioDownload: attach requests the binding from
 * the Linker, and inject, which needs attach to have run first, assigns its instance to the static
 * field that all downloads share.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override
  public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
