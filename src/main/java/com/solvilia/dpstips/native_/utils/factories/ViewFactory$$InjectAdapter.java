package com.solvilia.dpstips.native_.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link javax.inject.Inject Injector} binding for {@link com.solvilia.dpstips.native_.utils.factories.ViewFactory}
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
  /**
   * Creates a new binding based on the javax injection annotations found in
   * the target class. Also creates bindings to its dependencies, if any.
   */
  public ViewFactory$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag (true,
    // matching @Singleton) and the bound class.
    super("com.solvilia.dpstips.native_.utils.factories.ViewFactory", "members/com.solvilia.dpstips.native_.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  /**
   * Returns a fully-constructed instance of {@code com.solvilia.dpstips.native_.utils.factories.ViewFactory}.
   */
  @Override
  public ViewFactory get() {
    // The constructor takes no dependencies, so no bindings need to be attached before
    // constructing.
    return new ViewFactory();
  }
}
