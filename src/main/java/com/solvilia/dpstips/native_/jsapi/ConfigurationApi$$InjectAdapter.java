/*
 * Supplies ConfigurationApi to the Dagger 1 graph: attach resolves DeviceUtils,
 * ExternalIntentHandler and the JsApiService members binding, getDependencies reports the first
 * two as constructor needs and the last as a member-injection need, and get builds the object and
 * then injects JsApiService members.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements Provider<ConfigurationApi>, MembersInjector<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // The false flag makes this a non-singleton binding, in line with ConfigurationApi lacking
    // @Singleton, so each get call builds a new instance.
    super("com.solvilia.dpstips.native_.jsapi.ConfigurationApi", "members/com.solvilia.dpstips.native_.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override public ConfigurationApi get() {
    // Arguments are passed in constructor order, device utilities then the intent handler; attach
    // must have run first.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
