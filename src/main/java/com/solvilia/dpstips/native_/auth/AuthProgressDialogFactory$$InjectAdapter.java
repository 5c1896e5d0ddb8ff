package com.solvilia.dpstips.native_.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory} created by the annotation processor.
 * This class should not be referenced by other code.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    // These key strings must match the ones other adapters pass to requestBinding. The true flag
    // mirrors the @Singleton annotation.
    super("com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory", "members/com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  /**
   * No dependencies are needed, so get just calls the no-argument constructor.
   */
  @Override public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }

}
