/*
 * Dagger 1 binding that builds a NavigationController and fills its four injected fields. The
 * linker calls attach first to resolve each field's binding by key. getDependencies then reports
 * those bindings as members-injection dependencies. Finally get, or injectMembers on an existing
 * instance, copies one value from each binding into the matching field.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // The first key names the type for providing instances and the second, with the members/
    // prefix, names it for field injection; true marks the binding as a singleton, as the class is
    // annotated @Singleton.
    super("com.solvilia.dpstips.native_.folioview.controller.NavigationController", "members/com.solvilia.dpstips.native_.folioview.controller.NavigationController", true, NavigationController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name and NavigationController is recorded as the
    // requester; the binding fields stay null until this runs, so get and injectMembers depend on
    // attach having been called.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", NavigationController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are reported because the constructor takes no arguments;
    // getBindings is left untouched.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    // The constructor leaves the folio unset, so callers must still call setCurrentFolio before
    // navigating.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
