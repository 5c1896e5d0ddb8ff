/*
 * Lets the Dagger object graph build the singleton DistributionService. attach asks the linker for
 * one binding per constructor parameter, getDependencies reports those five bindings to the graph,
 * and get calls the constructor with each binding's current instance. attach must run before get,
 * because the parameter fields stay null until it does.
 */
package com.solvilia.dpstips.native_.distribution;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.solvilia.dpstips.native_.distribution.DistributionService}: its inject
 * constructor, as a singleton. It has no injected fields.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements Provider<DistributionService> {
  /**
   * Filled only by attach; get reads them in the order of the DistributionService constructor, so
   * they must match that signature one to one.
   */
  private Binding<HttpUtils> parameter_httpUtils;
  private Binding<SettingsService> parameter_settingsService;
  private Binding<EntitlementService> parameter_entitlementService;
  private Binding<LoggingService> parameter_loggingService;
  private Binding<BitmapFactory> parameter_bitmapFactory;

  public DistributionService$$InjectAdapter() {
    // true marks the binding a singleton, matching @Singleton on the class.
    super("com.solvilia.dpstips.native_.distribution.DistributionService", "members/com.solvilia.dpstips.native_.distribution.DistributionService", true, DistributionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the parameter type's fully qualified class name, and DistributionService.class
    // is passed as the class that requires it.
    parameter_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.HttpUtils", DistributionService.class);
    parameter_settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", DistributionService.class);
    parameter_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", DistributionService.class);
    parameter_loggingService = (Binding<LoggingService>) linker.requestBinding("com.solvilia.dpstips.native_.logging.LoggingService", DistributionService.class);
    parameter_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", DistributionService.class);
  }

  /**
   * Used internally to retrieve bindings/providers for dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only get-bindings are added; injectMembersBindings is left untouched because the class has
    // no injected fields.
    getBindings.add(parameter_httpUtils);
    getBindings.add(parameter_settingsService);
    getBindings.add(parameter_entitlementService);
    getBindings.add(parameter_loggingService);
    getBindings.add(parameter_bitmapFactory);
  }

  /**
   * Returns the fully-injected instance.
   */
  @Override
  public DistributionService get() {
    // Every call constructs a new DistributionService; the true flag passed to super is what lets
    // the graph keep a single instance.
    return new DistributionService(parameter_httpUtils.get(), parameter_settingsService.get(), parameter_entitlementService.get(),
        parameter_loggingService.get(), parameter_bitmapFactory.get());
  }
}
