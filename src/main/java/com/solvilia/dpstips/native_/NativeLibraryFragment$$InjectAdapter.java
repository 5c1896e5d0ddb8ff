/*
 * Connects NativeLibraryFragment to the Dagger 1 object graph. attach resolves one Binding per
 * injected field, looked up by the fully qualified name of the field's type. getDependencies
 * reports those bindings so the graph can link them and check for cycles. injectMembers copies
 * each binding's value into the fragment field of the same name. get builds a fragment with the
 * no-argument constructor and then injects it. attach must run before get or injectMembers,
 * because until then every binding field is null.
 */
package com.solvilia.dpstips.native_;

import com.solvilia.dpstips.native_.analytics.TrackerServiceUtils;
import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.library.PreviewCachingStrategyFactory;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.model.LibraryViewModel;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.utils.AlertUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of {@link NativeLibraryFragment} and its supertypes for use
 * with {@code ObjectGraph#injectMembers}.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
    implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {

  /**
   * Each of these sixteen fields holds the resolved binding for the fragment field of the same
   * name. They stay null until attach runs, and injectMembers dereferences them without checks.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The class name is the provide key and the "members/"-prefixed name is the members-injection
   * key. The false flag makes the binding a non-singleton, so each get call builds a new fragment.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.NativeLibraryFragment", "members/com.solvilia.dpstips.native_.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key string is the fully qualified name of the field's type, so a type that is renamed
    // or moved must be updated here too. The fragment class is passed as the requester so that
    // linking errors name it.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.solvilia.dpstips.native_.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All sixteen bindings go into the members-injection set and none into getBindings, because
    // they only fill fields and play no part in construction. A field added to the fragment needs
    // a matching entry here, in attach and in injectMembers.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  @Override
  public NativeLibraryFragment get() {
    // The no-argument constructor already injects itself from the application graph. injectMembers
    // then assigns every field again from this adapter's bindings, so those values are the ones
    // left in place.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // Direct assignment works because the fragment declares these fields with package access in
    // this same package. Each get returns whatever its binding supplies, whether new or shared.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
