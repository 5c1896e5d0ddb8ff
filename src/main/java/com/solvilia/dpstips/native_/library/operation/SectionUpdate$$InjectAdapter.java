/*
 * Supplies fully injected SectionUpdate objects to Dagger. attach looks up the FolioFactory
 * binding and the member binding of BaseSectionDownload, and getDependencies reports both as
 * member-injection dependencies. get builds a SectionUpdate through its package-private
 * constructor and passes it to injectMembers. injectMembers sets the factory field and then lets
 * the superclass binding fill the inherited fields.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link SectionUpdate}.
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The class-name key lets the graph create SectionUpdate, and the members key allows injection
    // into an existing instance; false marks the binding as not a singleton.
    super("com.solvilia.dpstips.native_.library.operation.SectionUpdate", "members/com.solvilia.dpstips.native_.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  /**
   * Acquires references to all of this implementation's dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.solvilia.dpstips.native_.model.FolioFactory", SectionUpdate.class);
    // The false, true flags let the superclass member binding resolve even if BaseSectionDownload
    // declares no injected members of its own.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  /**
   * Appends this implementation's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@link SectionUpdate}.
   */
  @Override public SectionUpdate get() {
    SectionUpdate sectionUpdate = new SectionUpdate();
    injectMembers(sectionUpdate);
    return sectionUpdate;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override public void injectMembers(SectionUpdate object) {
    // The own field is set before the inherited members, so a FolioFactory is in place whenever
    // superclass injection runs.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }
}
