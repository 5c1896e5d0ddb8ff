/*
 * Dagger binding that builds WebViewUtils with its no-argument constructor; the class has no
 * injected fields, so nothing is attached or injected.
 */
package com.solvilia.dpstips.native_.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so one shared instance is reused.
    super("com.solvilia.dpstips.native_.web.WebViewUtils", "members/com.solvilia.dpstips.native_.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }
}
