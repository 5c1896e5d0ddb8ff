package com.solvilia.dpstips.native_.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a type, which can be injected if the type is mentioned in the injection
 * graph. No module needs to provide an adapter to use this type in an {@code @Inject} constructor.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

  public HttpUrlConnectionFactory$$InjectAdapter() {
    // Provide key, members key, then true to mark the binding singleton, matching @Singleton on
    // the class.
    super("com.solvilia.dpstips.native_.net.HttpUrlConnectionFactory", "members/com.solvilia.dpstips.native_.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }
}
