/*
 * Lets Dagger create an HtmlLibraryFragment, or fill in one that already exists. The linker first
 * calls attach, which looks up a binding for each of the three injected services by its class-name
 * key. getDependencies then reports those bindings so the graph can be checked and linked. Finally
 * get or injectMembers reads each binding and assigns it to the fragment's package-private field.
 * attach must run before injection, or the binding fields are still null.
 */
package com.solvilia.dpstips.native_;

import com.solvilia.dpstips.native_.analytics.TrackerServiceUtils;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key lets the graph provide the fragment itself. The members/ key lets it inject an
    // existing instance. false means the binding is not a singleton, so each get builds a new
    // fragment.
    super("com.solvilia.dpstips.native_.HtmlLibraryFragment", "members/com.solvilia.dpstips.native_.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // HtmlLibraryFragment.class is passed as the requester, so a missing binding is reported
    // against this fragment.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set rather than the provision set, because they are
    // assigned to fields and not passed to a constructor.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override public HtmlLibraryFragment get() {
    // The HtmlLibraryFragment constructor already injects itself through the application graph. A
    // fragment built here therefore has its fields set there first and again by injectMembers.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
