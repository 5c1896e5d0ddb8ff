/*
 * Dagger member-injection binding for HtmlAssetView. attach asks the linker for three field
 * bindings plus the members binding of the DpsAbstractWebView superclass; getDependencies
 * registers all four. injectMembers sets the three fields, then delegates to the superclass
 * binding so inherited injected fields are filled too. attach must complete before injectMembers,
 * because the binding fields stay null until then.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> _dpsAbstractWebViewBinding;

  public HtmlAssetView$$InjectAdapter() {
    super(null, "members/com.solvilia.dpstips.native_.content.HtmlAssetView", false, HtmlAssetView.class);
  }
  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // Requested by its members key, so it injects the superclass's fields rather than providing an
    // instance.
    _dpsAbstractWebViewBinding = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.solvilia.dpstips.native_.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_dpsAbstractWebViewBinding);
  }
  @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // The superclass binding fills the inherited fields itself, so they are not set one by one
    // here.
    _dpsAbstractWebViewBinding.injectMembers(object);
  }
}
