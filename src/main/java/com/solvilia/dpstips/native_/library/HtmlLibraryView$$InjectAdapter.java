/*
 * Dagger members-only binding for HtmlLibraryView. It has no get method, so the view is created by
 * inflation and then handed to injectMembers, which fills its WebViewUtils, NetworkUtils and
 * ExternalIntentHandler fields. attach must run first, because it resolves the three bindings
 * those fields are read from.
 */
package com.solvilia.dpstips.native_.library;

import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code HtmlLibraryView} instances. The linker can use this
 * binding to inject members onto {@code @Inject}-annotated fields belonging to
 * {@code HtmlLibraryView} and its subclasses.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    // The null provide key and NOT_SINGLETON mean this binding only injects members and never
    // constructs or caches an instance.
    super(null, "members/com.solvilia.dpstips.native_.library.HtmlLibraryView", NOT_SINGLETON, HtmlLibraryView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names; the second argument names the class that requires
    // them.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.web.WebViewUtils", HtmlLibraryView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members dependencies; getBindings stays empty since no constructor injection
    // happens.
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
