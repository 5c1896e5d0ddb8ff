/*
 * Dagger binding that supplies SignalFactory by calling its no-argument constructor; the class has
 * no injected fields, so get needs no linking or members-injection step.
 */
package com.solvilia.dpstips.native_.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.signal.SignalFactory", "members/com.solvilia.dpstips.native_.signal.SignalFactory", true, com.solvilia.dpstips.native_.signal.SignalFactory.class);
  }

  @Override
  public com.solvilia.dpstips.native_.signal.SignalFactory get() {
    com.solvilia.dpstips.native_.signal.SignalFactory result = new com.solvilia.dpstips.native_.signal.SignalFactory();
    return result;
  }
}
