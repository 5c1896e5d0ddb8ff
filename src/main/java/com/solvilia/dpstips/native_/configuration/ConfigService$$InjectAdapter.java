/*
 * Dagger binding that creates ConfigService through constructor injection, resolving the XML
 * parser and HTTP helper bindings and passing their instances to the constructor. Both are listed
 * as get-bindings because they are needed to construct the object; there are no injectable fields,
 * so this adapter provides instances but does not implement members injection. attach must be
 * called first, or get will hit null bindings.
 */
package com.solvilia.dpstips.native_.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} implementation for
 * {@link com.solvilia.dpstips.native_.configuration.ConfigService}.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<com.solvilia.dpstips.native_.configuration.ConfigXmlParser> configParser;
  private Binding<com.solvilia.dpstips.native_.utils.HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.configuration.ConfigService", "members/com.solvilia.dpstips.native_.configuration.ConfigService", true, ConfigService.class);
  }

  @Override
  public void attach(Linker linker) {
    configParser = (Binding<com.solvilia.dpstips.native_.configuration.ConfigXmlParser>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<com.solvilia.dpstips.native_.utils.HttpUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    return new ConfigService(configParser.get(), httpUtils.get());
  }
}
