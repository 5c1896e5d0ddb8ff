/*
 * Dagger 1 binding that builds EntitlementXmlParser: attach looks up the LoggingService binding
 * and the members binding of BaseXmlParser. get then constructs the parser with the resolved
 * LoggingService and runs the superclass's member injection on it. attach must therefore run
 * before get or injectMembers.
 */
package com.solvilia.dpstips.native_.entitlement;

import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides EntitlementXmlParser and injects its members.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, which matches the @Singleton on
    // the class.
    super("com.solvilia.dpstips.native_.entitlement.EntitlementXmlParser", "members/com.solvilia.dpstips.native_.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    loggingService = (Binding<LoggingService>) linker.requestBinding("com.solvilia.dpstips.native_.logging.LoggingService", EntitlementXmlParser.class);
    // EntitlementXmlParser declares no injected fields of its own, so its member injection
    // consists only of BaseXmlParser's; the flags are mustHaveInjections false and library true.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.solvilia.dpstips.native_.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
