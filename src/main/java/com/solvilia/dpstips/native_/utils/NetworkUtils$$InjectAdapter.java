package com.solvilia.dpstips.native_.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's inject constructor. We use a subclass to inject fields and
 * methods without the cost of reflection.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // true registers the binding as a singleton.
    super("com.solvilia.dpstips.native_.utils.NetworkUtils", "members/com.solvilia.dpstips.native_.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
	// Each key must match the key the dependency is bound under, or linking fails.
	signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", NetworkUtils.class);
	connectivityManager = (Binding<ConnectivityManager>)linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
	app = (Binding<Application>)linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  /**
   * Used internally get dependencies of a given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in getBindings because they are constructor arguments; there are no injected
    // fields.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
	// Argument order must match the NetworkUtils constructor's parameter order.
	NetworkUtils result = new NetworkUtils(
		signalFactory.get(), 
		connectivityManager.get(), 
		app.get()
	);
	
    return result;
  }
}
