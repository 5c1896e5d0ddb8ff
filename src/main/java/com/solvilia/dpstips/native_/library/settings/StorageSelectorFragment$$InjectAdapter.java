package com.solvilia.dpstips.native_.library.settings;

import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} or {@link MembersInjector} base implementation.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The third argument false means instances are not kept as singletons. The key prefixed
    // "members/" serves member injection only.
    super("com.solvilia.dpstips.native_.library.settings.StorageSelectorFragment", "members/com.solvilia.dpstips.native_.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by these key strings, so each must match the key its type was bound
    // under.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Used internally to gather the dependencies needed for member injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are listed, because the constructor takes no arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<StorageSelectorFragment>}.
   */
  @Override
  public StorageSelectorFragment get() {
    // The constructor already injects itself from the application graph, so injectMembers assigns
    // these fields a second time.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<StorageSelectorFragment>}.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // attach must have run first, otherwise these bindings are null.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
