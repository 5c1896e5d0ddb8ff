/*
 * Builds RendererFactory for Dagger's runtime graph. attach resolves one binding for each
 * dependency from its class-name key. get constructs the factory with the executor binding and
 * then fills its five @Inject fields through injectMembers. getDependencies reports the same
 * bindings, split into constructor and field dependencies.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<RendererFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including injecting the
 * RendererFactory during construction and injecting its
 * members.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executor;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
 
  public RendererFactory$$InjectAdapter() {
    // The first key provides the type and the second key covers member injection; the true flag
    // marks the binding as singleton, matching @Singleton on RendererFactory.
    super("com.solvilia.dpstips.native_.content.RendererFactory", "members/com.solvilia.dpstips.native_.content.RendererFactory", true, RendererFactory.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Every binding field stays null until attach runs, so attach must be called before get or
    // injectMembers.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.solvilia.dpstips.native_.pdf.PdfManager", RendererFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", RendererFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", RendererFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", RendererFactory.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", RendererFactory.class);
  }
  
  /**
   * Used internally obtain dependency information,
   * such as for cyclical graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is listed as a constructor dependency; the other five bindings are listed as
    // field dependencies.
    getBindings.add(executor);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
  }
  
  /**
   * Returns the fully injected instance.
   */
  @Override public RendererFactory get() {
    // The constructor runs before the fields are filled, so the five injected fields are still
    // null inside the RendererFactory constructor; the constructor uses only the executor.
    RendererFactory result = new RendererFactory(executor.get());
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects the member fields of {@code result}.
   */
  @Override public void injectMembers(RendererFactory result) {
    // Each assignment writes a package-visible field of RendererFactory, so these names must match
    // its field names.
    result._pdfManager = _pdfManager.get();
    result._folioViewUtils = _folioViewUtils.get();
    result._bitmapFactory = _bitmapFactory.get();
    result._threadUtils = _threadUtils.get();
    result._fileUtils = _fileUtils.get();
  }
}
