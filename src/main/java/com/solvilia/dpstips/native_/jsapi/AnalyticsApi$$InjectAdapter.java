/*
 * Supplies AnalyticsApi to the Dagger 1 object graph: attach looks up a TrackerService binding and
 * a members binding for JsApiService, getDependencies reports them, and get builds the object from
 * the TrackerService and then runs the JsApiService member injection on it. attach must run before
 * get or injectMembers, since both read the bindings it sets.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements Provider<AnalyticsApi>, MembersInjector<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton on AnalyticsApi.
    super("com.solvilia.dpstips.native_.jsapi.AnalyticsApi", "members/com.solvilia.dpstips.native_.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
