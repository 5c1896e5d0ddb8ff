/*
 * Dagger binding that creates FolioOpenController through its no-argument constructor and fills
 * its SettingsService field. The linker calls attach first, which resolves the SettingsService
 * binding used by get and injectMembers, so neither works before attach.
 */
package com.solvilia.dpstips.native_.library;

import com.solvilia.dpstips.native_.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code FolioOpenController} instances. The linker can use this
 * binding to inject members onto {@code @Inject}-annotated fields belonging to
 * {@code FolioOpenController} and its subclasses.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // The arguments are the provide key, the members key, true for singleton, and the bound class.
    super("com.solvilia.dpstips.native_.library.FolioOpenController", "members/com.solvilia.dpstips.native_.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency only, since the constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    // The value is fetched from the linked binding each time an instance is injected.
    object._settingsService = _settingsService.get();
  }
}
