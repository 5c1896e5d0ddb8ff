/*
 * Injects TocListView's three fields (the folio view model, the navigation controller and the view
 * utilities) from the Dagger 1 graph. attach looks up each binding by its fully qualified type
 * key, getDependencies reports all three, and injectMembers assigns them. The view calls inject as
 * the first step in its constructor, so every field is set before it is read.
 */
package com.solvilia.dpstips.native_.folioview.toc;

import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link TocListView}
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter() {
    super(null, "members/com.solvilia.dpstips.native_.folioview.toc.TocListView", false, TocListView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key string must equal the fully qualified name of its bound type, or the binding cannot
    // be linked for TocListView.
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectedMembersBindings) {
    injectedMembersBindings.add(_viewModel);
    injectedMembersBindings.add(_navController);
    injectedMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(TocListView object) {
    // The view's constructor calls getCurrentFolio right after inject, so this assignment must
    // succeed before then.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
