package com.solvilia.dpstips.native_.library;

import com.solvilia.dpstips.native_.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code EntitlementBannerView} instances. The linker can use this
 * binding to inject members onto {@code @Inject}-annotated fields belonging to
 * {@code EntitlementBannerView} and its subclasses.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // The null provide key and NOT_SINGLETON mean this binding only injects fields into existing
    // views and never constructs them.
    super(null, "members/com.solvilia.dpstips.native_.library.EntitlementBannerView", NOT_SINGLETON, EntitlementBannerView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The binding is resolved in attach, so injectMembers works only after the linker has attached
    // this adapter.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    // Each injected view gets its own get() result from the binding.
    object._webViewUtils = _webViewUtils.get();
  }
}
