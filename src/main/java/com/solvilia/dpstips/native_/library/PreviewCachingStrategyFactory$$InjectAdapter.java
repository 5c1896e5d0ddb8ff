package com.solvilia.dpstips.native_.library;

import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code PreviewCachingStrategyFactory}.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // Passes the provide key, the members-injection key, true so one instance is kept as
    // @Singleton asks, and the class being bound.
    super("com.solvilia.dpstips.native_.library.PreviewCachingStrategyFactory", "members/com.solvilia.dpstips.native_.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The only dependency is a field, so it goes in the members set; the constructor takes
    // nothing.
    injectMembersBindings.add(_folioPreviewProvider);
  }

  /**
   * Returns a fully-injected instance of this class. Note that circular
   * dependencies are not supported; no objects in this instance's
   * dependency graph may depend on the object being constructed.
   */
  @Override
  public PreviewCachingStrategyFactory get() {
    // The field is still null here and is filled only by injectMembers on the next line.
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code
   * instance}. Does not inject dependencies into the super class. Ignores
   * any injectable constructor.
   */
  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
