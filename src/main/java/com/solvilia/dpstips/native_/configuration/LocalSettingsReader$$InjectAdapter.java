/*
 * Dagger binding that creates LocalSettingsReader through constructor injection with the Android
 * Context binding. The context is a get-binding because it is needed at construction. No members
 * are injected, so only Provider is implemented, and attach must resolve the context before get is
 * called.
 */
package com.solvilia.dpstips.native_.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} implementation for
 * {@link com.solvilia.dpstips.native_.configuration.LocalSettingsReader}.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.configuration.LocalSettingsReader", "members/com.solvilia.dpstips.native_.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }
}
