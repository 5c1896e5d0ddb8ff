package com.solvilia.dpstips.native_.webview;

import com.solvilia.dpstips.native_.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {

  private Binding<NetworkUtils> _networkUtils;

  public DpsWebViewClient$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.webview.DpsWebViewClient", "members/com.solvilia.dpstips.native_.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", DpsWebViewClient.class);
  }

  /**
   * Used internally to gather all dependencies of the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
  }

}
