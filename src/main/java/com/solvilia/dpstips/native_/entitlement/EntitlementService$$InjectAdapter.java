/*
 * Lets the Dagger 1 runtime build and fill EntitlementService objects. attach looks up the nine
 * dependency bindings through the Linker by class-name key. getDependencies reports them, split
 * into constructor dependencies and field dependencies. get builds the service from the three
 * constructor bindings and then calls injectMembers to fill the six injected fields. attach must
 * run before get or injectMembers, because every binding field stays null until it does.
 */
package com.solvilia.dpstips.native_.entitlement;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.SharedPreferencesFactory;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<EntitlementService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Response to requests for deferred injection
 * <li>Linking dependencies as they become available
 * <li>Invoking the EntitlementService injection.
 * </ul>
 *
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * The three bindings whose values go to the EntitlementService constructor in get.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPrefsFactoryBinding;
  /**
   * The six bindings whose values injectMembers writes into the service's fields after
   * construction.
   */
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<EntitlementXmlParser> xmlParserBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<DirectEntitlementService> directEntitlementServiceBinding;
  private Binding<LoggingService> loggingServiceBinding;

  public EntitlementService$$InjectAdapter() {
    // The true flag makes this a singleton binding, matching @Singleton on EntitlementService. The
    // separate "members/" key lets the same adapter answer requests for field injection only.
    super("com.solvilia.dpstips.native_.entitlement.EntitlementService", "members/com.solvilia.dpstips.native_.entitlement.EntitlementService", true, EntitlementService.class);
  }

  /**
   * Used internally by dagger to link dependencies to this Binding.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. The cast is unchecked, so a binding
    // of the wrong type would only surface later, when its value is used.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", EntitlementService.class);
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    sharedPrefsFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.SharedPreferencesFactory", EntitlementService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.HttpUtils", EntitlementService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", EntitlementService.class);
    xmlParserBinding = (Binding<EntitlementXmlParser>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementXmlParser", EntitlementService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", EntitlementService.class);
    directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.DirectEntitlementService", EntitlementService.class);
    loggingServiceBinding = (Binding<LoggingService>) linker.requestBinding("com.solvilia.dpstips.native_.logging.LoggingService", EntitlementService.class);
  }

  /**
   * Used internally to gather dependencies for this Binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings. The
    // split has to stay in step with how get and injectMembers use them.
    getBindings.add(signalFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(sharedPrefsFactoryBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(xmlParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(directEntitlementServiceBinding);
    injectMembersBindings.add(loggingServiceBinding);
  }

  /**
   * Returns the fully injected EntitlementService instance.
   */
  @Override
  public EntitlementService get() {
    // The constructor starts the background seeding of the authenticated flag. That task uses only
    // the preferences factory, because the injected fields are still null until injectMembers
    // returns.
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), backgroundExecutorBinding.get(), sharedPrefsFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given EntitlementService instance. 
   */
  @Override
  public void injectMembers(EntitlementService object) {
    // Direct assignments to the service's package-private fields, which only work because this
    // adapter is in the same package.
    object._httpUtils = httpUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._xmlParser = xmlParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._directEntitlementService = directEntitlementServiceBinding.get();
    object._loggingService = loggingServiceBinding.get();
  }
}
