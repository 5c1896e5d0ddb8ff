/*
 * Builds the LibraryViewModel singleton for Dagger's object graph. attach resolves seven bindings
 * by class-name key. getDependencies reports the two constructor bindings apart from the five
 * field bindings. get() calls the constructor with two resolved values and then runs injectMembers
 * to assign the five fields. attach must run first, because every binding field stays null until
 * the linker fills it.
 */
package com.solvilia.dpstips.native_.library.model;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.operation.OperationManager;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.RenditionUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which uses
 * {@code @Inject} annotations.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  /**
   * The two parameter bindings feed the constructor; the field bindings feed injectMembers, so
   * LibraryModel is requested twice under the same key, once per role.
   */
  private Binding<SignalFactory> parameter__signalFactory;
  private Binding<LibraryModel> parameter_libraryModel;
  private Binding<LibraryModel> field__libraryModel;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<RenditionUtils> field__renditionUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<OperationManager> field__operationManager;

  public LibraryViewModel$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag (true here, matching
    // @Singleton on the class) and the class that requires the binding.
    super("com.solvilia.dpstips.native_.library.model.LibraryViewModel", "members/com.solvilia.dpstips.native_.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and LibraryViewModel.class names
    // the requester in link-time error reports.
    parameter__signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", LibraryViewModel.class);
    parameter_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", LibraryViewModel.class);
    field__libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", LibraryViewModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    field__renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.RenditionUtils", LibraryViewModel.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", LibraryViewModel.class);
    field__operationManager = (Binding<OperationManager>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationManager", LibraryViewModel.class);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Bindings needed by get() go in the first set and those needed only for field injection go in
    // the second, so the linker can check both kinds.
    getBindings.add(parameter__signalFactory);
    getBindings.add(parameter_libraryModel);
    injectMembersBindings.add(field__libraryModel);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__renditionUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__operationManager);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<LibraryViewModel>}.
   */
  @Override public LibraryViewModel get() {
    // The constructor runs before injectMembers, so the constructor cannot rely on this adapter to
    // set fields; it injects itself through the application graph instead.
    LibraryViewModel result = new LibraryViewModel(parameter__signalFactory.get(), parameter_libraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<LibraryViewModel>}.
   */
  @Override public void injectMembers(LibraryViewModel object) {
    // The targets are package-private, which lets this adapter in the same package assign them
    // directly.
    object._libraryModel = field__libraryModel.get();
    object._executor = field__executor.get();
    object._renditionUtils = field__renditionUtils.get();
    object._settingsService = field__settingsService.get();
    object._operationManager = field__operationManager.get();
  }
}
