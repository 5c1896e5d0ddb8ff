/*
 * Supplies AuthenticationApi to the Dagger 1 graph: attach resolves the AuthenticationProvider
 * binding and the JsApiService members binding, getDependencies lists them for graph validation,
 * and get constructs the API with the provider before injecting JsApiService members. The binding
 * is registered as a singleton, matching the @Singleton annotation.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements Provider<AuthenticationApi>, MembersInjector<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.jsapi.AuthenticationApi", "members/com.solvilia.dpstips.native_.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", AuthenticationApi.class);
    // Only JsApiService members are requested, since AuthenticationApi takes its own dependency
    // through the constructor.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public AuthenticationApi get() {
    // Construction comes first so that member injection acts on the finished object; attach must
    // already have set both bindings.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
