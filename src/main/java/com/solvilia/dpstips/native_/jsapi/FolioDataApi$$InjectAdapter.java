/*
 * Supplies FolioDataApi instances to the Dagger object graph. attach resolves bindings for
 * FolioViewModel, FolioViewUtils and the JsApiService members binding. get calls the FolioDataApi
 * constructor with the first two and then injectMembers, which forwards only to the JsApiService
 * members binding. attach must run before get or injectMembers, because they read the fields it
 * sets.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // The true argument marks a singleton binding, matching the @Singleton on FolioDataApi. The
    // "members/" key serves requests that only inject fields into an existing instance.
    super("com.solvilia.dpstips.native_.jsapi.FolioDataApi", "members/com.solvilia.dpstips.native_.jsapi.FolioDataApi", true, com.solvilia.dpstips.native_.jsapi.FolioDataApi.class);
  }

  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", com.solvilia.dpstips.native_.jsapi.FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", com.solvilia.dpstips.native_.jsapi.FolioDataApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", com.solvilia.dpstips.native_.jsapi.FolioDataApi.class, false, true);
  }

  /**
   * Constructor dependencies go into getBindings and the supertype into injectMembersBindings, so
   * the graph can resolve both kinds before first use.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    getBindings.add(folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public com.solvilia.dpstips.native_.jsapi.FolioDataApi get() {
    // Argument order must match the constructor: the view model first, then the view utilities.
    com.solvilia.dpstips.native_.jsapi.FolioDataApi result = new com.solvilia.dpstips.native_.jsapi.FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(com.solvilia.dpstips.native_.jsapi.FolioDataApi object) {
    supertype.injectMembers(object);
  }
}
