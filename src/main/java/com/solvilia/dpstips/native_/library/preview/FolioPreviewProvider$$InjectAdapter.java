package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider}.
 * <p>
 * Note: This class was generated using internal APIs and may change or be
 * removed without notice. Use with caution.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
	private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
	private Binding<SignalFactory> signalFactory;
	private Binding<BackgroundExecutor> executor;

	public FolioPreviewProvider$$InjectAdapter() {
		super("com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider",
				"members/com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each dependency is requested by its class-name key, with FolioPreviewProvider recorded
		// as the requester.
		dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding(
				"com.solvilia.dpstips.native_.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
		signalFactory = (Binding<SignalFactory>) linker
				.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", FolioPreviewProvider.class);
		executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor",
				FolioPreviewProvider.class);
	}

	/**
	 * Used internally to retrieve bindings/providers for dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
		// All three are constructor arguments, so nothing goes into the field-bindings set.
		injectMembersBindings.add(dependencyFactory);
		injectMembersBindings.add(signalFactory);
		injectMembersBindings.add(executor);
	}

	/**
	 * Used internally obtain values for each parameter.
	 */
	@Override
	public FolioPreviewProvider get() {
		// Constructor injection only. FolioPreviewProvider has no injected fields, so no members
		// step follows.
		FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
		return result;
	}
}
