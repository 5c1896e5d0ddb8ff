/*
 * Builds SettingsFragment instances for the injection graph and fills their three injected fields
 * from bindings looked up by type key. attach must run before get or injectMembers, because the
 * binding fields stay null until the linker supplies them. getDependencies reports all three as
 * member-injection dependencies and none as construction dependencies, since the fragment is
 * created with its no-argument constructor.
 */
package com.solvilia.dpstips.native_.library.settings;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public SettingsFragment$$InjectAdapter() {
    // The third argument is false, so this binding is not a singleton.
    super("com.solvilia.dpstips.native_.library.settings.SettingsFragment", "members/com.solvilia.dpstips.native_.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // The class argument names SettingsFragment as the requester of each binding.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", SettingsFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public SettingsFragment get() {
    // get builds a fresh fragment and then sets its fields through injectMembers.
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
