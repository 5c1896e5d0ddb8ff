/*
 * Supplies AuthenticationFragment with its six injected collaborators through the dagger runtime.
 * attach resolves a binding for each field type by its key string. getDependencies reports every
 * one of them as a members-injection dependency. injectMembers then copies one value from each
 * binding into the fragment's package-visible fields. get builds a new fragment and injects it, so
 * attach must have run before get or injectMembers, because the binding fields start out null.
 */
package com.solvilia.dpstips.native_.auth;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for "members/com.solvilia.dpstips.native_.auth.AuthenticationFragment" created by the
 * annotation processor.  This class should not be referenced by other code.
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    // The false argument marks the fragment as not a singleton. The members/ key serves requests
    // that inject an existing instance, such as the inject(this) call in
    // AuthenticationFragment.onAttach.
    super("com.solvilia.dpstips.native_.auth.AuthenticationFragment", "members/com.solvilia.dpstips.native_.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  @Override public void attach(Linker linker) {
    // Each request names AuthenticationFragment as the class that requires the binding, so a
    // binding that cannot be found is reported against that class.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into the get set, because they fill
    // fields and the fragment's constructor takes no arguments.
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationFragment object) {
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
