package com.solvilia.dpstips.native_.content.overlays.web;

import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory;
import com.solvilia.dpstips.native_.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The provide key is null, so this binding only injects members into an existing instance and
    // never constructs one. The false marks it as not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    // Passing false allows the superclass to have no injectable members. Passing true marks the
    // binding as coming from a library.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.solvilia.dpstips.native_.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
  }

  /**
   * Returns the binding's direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Both dependencies are member injections. getBindings stays empty because no constructor is
    // injected.
    injectBindings.add(_contentLifecycleDelegateFactory);
    injectBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override
  public void injectMembers(WebOverlayView object) {
    // This class's own field is set before the superclass members are injected.
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }
}
