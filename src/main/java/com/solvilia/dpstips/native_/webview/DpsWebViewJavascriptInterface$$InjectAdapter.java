/*
 * Dagger binding that injects the navigation controller, external intent handler and thread
 * utilities into a DpsWebViewJavascriptInterface. The linker first calls attach to look up each
 * binding by its key, and getDependencies then reports them so the graph can be validated.
 * injectMembers copies each binding's value into the object. The interface's constructor asks the
 * application graph for this injection before it checks its handler argument.
 */
package com.solvilia.dpstips.native_.webview;

import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {

  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // The provide key is null because the constructor needs a handler and an overlay id that
    // Dagger cannot supply.
    super(null, "members/com.solvilia.dpstips.native_.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally to gather all dependencies of the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    // The fields are assigned directly, so they must stay non-private in the target class, and
    // each one receives whatever its binding's get returns.
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }

}
