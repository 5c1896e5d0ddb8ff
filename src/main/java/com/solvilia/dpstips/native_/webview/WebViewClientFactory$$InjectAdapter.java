/*
 * Dagger binding that provides WebViewClientFactory; the true flag marks it as a singleton, and
 * get builds the factory directly because it has no dependencies.
 */
package com.solvilia.dpstips.native_.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.webview.WebViewClientFactory", "members/com.solvilia.dpstips.native_.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    return new WebViewClientFactory();
  }
}
