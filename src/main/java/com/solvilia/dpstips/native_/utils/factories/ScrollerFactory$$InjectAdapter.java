package com.solvilia.dpstips.native_.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link javax.inject.Inject Injector} binding for {@link com.solvilia.dpstips.native_.utils.factories.ScrollerFactory}
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  /**
   * Creates a new binding based on the javax injection annotations found in
   * the target class. Also creates bindings to its dependencies, if any.
   */
  public ScrollerFactory$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag (true,
    // matching @Singleton) and the bound class.
    super("com.solvilia.dpstips.native_.utils.factories.ScrollerFactory", "members/com.solvilia.dpstips.native_.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  /**
   * Returns a fully-constructed instance of {@code com.solvilia.dpstips.native_.utils.factories.ScrollerFactory}.
   */
  @Override
  public ScrollerFactory get() {
    // The constructor takes no dependencies, so no bindings need to be attached before
    // constructing.
    return new ScrollerFactory();
  }
}
