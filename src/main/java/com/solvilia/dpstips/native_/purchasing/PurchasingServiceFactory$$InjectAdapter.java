/*
 * Dagger binding that supplies PurchasingServiceFactory instances with their two injected fields
 * filled. attach asks the linker for the SettingsService and LoggingService bindings, and
 * getDependencies reports both as members-injection dependencies. get builds the object with its
 * no-argument constructor and then hands it to injectMembers. attach has to run before get or
 * injectMembers, because both read the binding fields that attach sets.
 */
package com.solvilia.dpstips.native_.purchasing;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements Provider<PurchasingServiceFactory>, MembersInjector<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // The keys name the provided type and its members-injection entry, and true marks the binding
    // as a singleton, matching the class's @Singleton.
    super("com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", "members/com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", true, com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>)linker.requestBinding("com.solvilia.dpstips.native_.logging.LoggingService", com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory get() {
    com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory result = new com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory object) {
    // Each value is fetched from its linked binding at injection time and written straight into
    // the factory's package-visible fields.
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }
}
