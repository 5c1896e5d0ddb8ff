package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of {@code @Inject}-annotated members in the {@code com.solvilia.dpstips.native_.content.AssetView} class.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  /**
   * Resolved in attach; attach must run before injectMembers reads them.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter() {
    // The null provide key means AssetView is only member-injected here, never constructed by the
    // graph. It is not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.content.AssetView", false, AssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.solvilia.dpstips.native_.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", AssetView.class);
  }

  /**
   * Used internally gather a complete list of the transitive dependencies
   * of the injectable fields and constructors.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered as members-injection dependencies so the graph links them before injectMembers
    // runs.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /**
   * Inject the @Inject fields of the given object.
   */
  @Override
  public void injectMembers(AssetView object) {
    // get() is called on every injection, so each view receives instances according to each
    // binding's scope.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
