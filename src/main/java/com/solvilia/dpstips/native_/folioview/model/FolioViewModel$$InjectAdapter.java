/*
 * Dagger provider that builds FolioViewModel through its constructor from the
 * OverlayBindingActionService and SignalFactory bindings. The linker calls attach to resolve both
 * bindings, getDependencies reports them as needed to get an instance, and get then asks each for
 * its value and passes them in.
 */
package com.solvilia.dpstips.native_.folioview.model;

import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for FolioViewModel.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel>
    implements Provider<FolioViewModel> {

  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation, so
    // one shared instance is handed out.
    super("com.solvilia.dpstips.native_.folioview.model.FolioViewModel",
          "members/com.solvilia.dpstips.native_.folioview.model.FolioViewModel",
          true,
          FolioViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>)
        linker.requestBinding(
            "com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService",
            FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>)
        linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory",
            FolioViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override
  public FolioViewModel get() {
    FolioViewModel result
        = new FolioViewModel(bindingService.get(), signalFactory.get());
    return result;
  }

}
