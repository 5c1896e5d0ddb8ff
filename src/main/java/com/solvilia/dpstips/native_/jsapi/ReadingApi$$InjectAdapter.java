package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-class holder of injection bindings.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
	/**
	 * Bound through the constructor, not through a field.
	 */
	private Binding<FolioViewModel> folioViewModel;
	private Binding<FolioApiService> supertype;

	public ReadingApi$$InjectAdapter() {
		// The provide key lets the graph construct ReadingApi. true marks it as a singleton,
		// matching @Singleton.
		super("com.solvilia.dpstips.native_.jsapi.ReadingApi", "members/com.solvilia.dpstips.native_.jsapi.ReadingApi",
				true, ReadingApi.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", ReadingApi.class);
		// Members binding of the superclass, so any fields FolioApiService declares with @Inject
		// are filled too.
		supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.FolioApiService", ReadingApi.class,
				false, true);
	}

	/**
	 * Collects the bindings this type depends on.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(folioViewModel);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns the fully injected instance with its dependencies satisfied.
	 */
	@Override
	public ReadingApi get() {
		// Constructor injection comes first, then field injection on the new instance.
		ReadingApi result = new ReadingApi(folioViewModel.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override
	public void injectMembers(ReadingApi object) {
		// ReadingApi declares no @Inject fields of its own, so only the superclass fields are
		// injected.
		supertype.injectMembers(object);
	}

}
