package com.solvilia.dpstips.native_.pdf;

import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type, which can be injected if the type is mentioned in the injection
 * graph. No module needs to provide an adapter to use this type in an {@code @Inject} constructor.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.pdf.PdfManager", "members/com.solvilia.dpstips.native_.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is both a constructor argument and an injected field.
    getBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    // Builds and injects a new instance; reuse comes from the binding being marked singleton in
    // the constructor.
    PdfManager result = new PdfManager(_backgroundExecutor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
