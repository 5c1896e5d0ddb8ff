/*
 * Fills FolioArchive's static PersistenceManager field: attach looks up its binding, and inject
 * copies the instance into the static field.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection 
{

    private Binding<PersistenceManager> _persistenceManager;

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", FolioArchive.class);
    }

    /**
     * Must run before FolioArchive.getDao is first called, because getDao dereferences this field.
     */
    @Override public void inject() {
        FolioArchive._persistenceManager = _persistenceManager.get();
    }

}
