/*
 * Supplies the singleton DeviceApi to the Dagger 1 graph: attach resolves DeviceUtils,
 * NetworkUtils, PurchasingServiceFactory and the JsApiService members binding; getDependencies
 * hands the three constructor bindings and the members binding to the linker in separate sets; get
 * constructs DeviceApi from the three and then injects JsApiService members. attach has to run
 * before get, since get and injectMembers dereference the bindings it assigns.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements Provider<DeviceApi>, MembersInjector<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.jsapi.DeviceApi", "members/com.solvilia.dpstips.native_.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // Only JsApiService members are injected after construction; DeviceApi's own dependencies all
    // come through the constructor.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public DeviceApi get() {
    // Argument order must match the DeviceApi constructor: device utilities, network utilities,
    // purchasing factory.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
