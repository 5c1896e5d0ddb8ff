package com.solvilia.dpstips.native_.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link javax.inject.Inject Injector} binding for {@link com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor}
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  /**
   * Creates a new binding based on the javax injection annotations found in
   * the target class. Also creates bindings to its dependencies, if any.
   */
  public BackgroundExecutor$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag (true,
    // matching @Singleton) and the bound class.
    super("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", "members/com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  /**
   * Returns a fully-constructed instance of {@code com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor}.
   */
  @Override
  public BackgroundExecutor get() {
    // The constructor takes no dependencies, so no bindings need to be attached before
    // constructing.
    return new BackgroundExecutor();
  }
}
