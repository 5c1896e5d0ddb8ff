/*
 * Lets Dagger create a LibraryActivity, or fill in an existing one. It covers the eight services
 * declared on LibraryActivity plus the fields its superclass PurchasingActivity injects. attach
 * resolves each service binding by class-name key. It also requests a members-only binding for
 * PurchasingActivity, kept in supertype. getDependencies reports all nine so the graph can
 * validate and link them before use. injectMembers then assigns the eight fields and hands the
 * same object to supertype, so the superclass fields are filled in the same pass. attach must have
 * run first, or every binding field is still null.
 */
package com.solvilia.dpstips.native_;

import com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory;
import com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.purchasing.PurchasingActivity;
import com.solvilia.dpstips.native_.utils.AssetUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Binding that injects only PurchasingActivity's fields. It is used so injecting a
   * LibraryActivity also covers what its superclass declares.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The first key lets the graph provide a LibraryActivity, and the members/ key lets it inject
    // an existing one. false means not a singleton, so each get builds a new activity.
    super("com.solvilia.dpstips.native_.LibraryActivity", "members/com.solvilia.dpstips.native_.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // LibraryActivity.class is passed as the requester, so any binding the graph lacks is reported
    // against this activity.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix asks for field injection of PurchasingActivity, not for a way to
    // construct one.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.solvilia.dpstips.native_.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine go into the members-injection set because they fill fields. Nothing is passed to a
    // constructor, so getBindings stays untouched.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // Listing supertype makes the graph link and validate PurchasingActivity's injected fields
    // along with this class's own.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override public LibraryActivity get() {
    // The LibraryActivity constructor already injects itself through the application graph, so an
    // activity built here has its fields assigned twice.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are filled after the eight fields above. Both sets are in place once this
    // returns.
    supertype.injectMembers(object);
  }

}
