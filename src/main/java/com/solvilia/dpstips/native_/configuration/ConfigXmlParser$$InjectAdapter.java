/*
 * Dagger binding for ConfigXmlParser, which has no injected members of its own. It builds the
 * parser with its no-argument constructor and then runs the members injection requested for
 * BaseXmlParser on it, so any fields the base class marks for injection are filled. The base-class
 * binding is therefore reported as a members-injection dependency, and attach must resolve it
 * before get or injectMembers is called.
 */
package com.solvilia.dpstips.native_.configuration;

import com.solvilia.dpstips.native_.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} implementation for
 * {@link com.solvilia.dpstips.native_.configuration.ConfigXmlParser}.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.configuration.ConfigXmlParser", "members/com.solvilia.dpstips.native_.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.solvilia.dpstips.native_.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }
}
