/*
 * Supplies ViewControllerFactory instances through Dagger and fills the three package-private
 * fields that the factory marks with @Inject. In attach the linker resolves the bindings for
 * SignalFactory, FolioViewUtils and SettingsService by their key strings. getDependencies reports
 * those bindings to the graph, and get builds the factory with its no-argument constructor and
 * then calls injectMembers. attach must run before get or injectMembers, because until then the
 * three binding fields are null.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
        implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag set to true
    // to match @Singleton on the factory, and the class that requires the binding.
    super("com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory", "members/com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", ViewControllerFactory.class);
  }

  /**
   * Only the members set is filled, because the constructor takes no arguments and every
   * dependency reaches the factory through field injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }
}
