package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A per-class holder of injection bindings.
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator>
		implements MembersInjector<JsApiMediator> {
	private Binding<ThreadUtils> _threadUtils;

	public JsApiMediator$$InjectAdapter() {
		// No provide key, so the graph cannot construct this type and only members injection is
		// offered. false means not a singleton.
		super(null, "members/com.solvilia.dpstips.native_.jsapi.JsApiMediator", false,
				JsApiMediator.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", JsApiMediator.class);
	}

	/**
	 * Collects the bindings this type depends on.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencyBindings) {
		// The only dependency is the injected field. The WebView constructor argument is not
		// managed by the graph.
		dependencyBindings.add(_threadUtils);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override
	public void injectMembers(JsApiMediator object) {
		// Called when the graph injects an instance. Whether the ThreadUtils is shared depends on
		// that binding's scope.
		object._threadUtils = _threadUtils.get();
	}

}
