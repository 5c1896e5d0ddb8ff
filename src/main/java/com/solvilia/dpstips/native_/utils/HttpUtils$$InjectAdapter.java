package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's inject constructor. We use a subclass to inject fields and
 * methods without the cost of reflection.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    // The first two keys are the names this binding is looked up by. true marks it a singleton,
    // matching @Singleton.
    super("com.solvilia.dpstips.native_.utils.HttpUtils", "members/com.solvilia.dpstips.native_.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // attach must run before get or injectMembers, because both dereference this binding.
    _httpFactory = (Binding<HttpUrlConnectionFactory>)linker.requestBinding("com.solvilia.dpstips.native_.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  /**
   * Used internally get dependencies of a given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency because the factory goes into a field, not the
    // constructor.
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
	HttpUtils result = new HttpUtils();
	// The constructor leaves _httpFactory unset, so injection must follow construction before the
	// instance is returned.
	injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the
   * given instance, satisfying their dependencies.
   */
  @Override
  public void injectMembers(HttpUtils object) {
	  
    object._httpFactory = _httpFactory.get();
  }
}
