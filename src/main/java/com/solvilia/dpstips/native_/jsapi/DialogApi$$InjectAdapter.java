/*
 * Supplies DialogApi instances to the Dagger object graph. attach looks up the
 * ExternalIntentHandler binding and the members binding of JsApiService. get builds a DialogApi
 * with the resolved handler and then runs injectMembers, which only forwards to the JsApiService
 * members binding. attach must run before get or injectMembers, because both read the fields it
 * sets.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton on DialogApi.
    // The "members/" key serves requests that only inject fields into an existing instance.
    super("com.solvilia.dpstips.native_.jsapi.DialogApi", "members/com.solvilia.dpstips.native_.jsapi.DialogApi", true, com.solvilia.dpstips.native_.jsapi.DialogApi.class);
  }

  @Override public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", com.solvilia.dpstips.native_.jsapi.DialogApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", com.solvilia.dpstips.native_.jsapi.DialogApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override public com.solvilia.dpstips.native_.jsapi.DialogApi get() {
    com.solvilia.dpstips.native_.jsapi.DialogApi result = new com.solvilia.dpstips.native_.jsapi.DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(com.solvilia.dpstips.native_.jsapi.DialogApi object) {
    supertype.injectMembers(object);
  }
}
