package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-class holder of injection bindings.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
	/**
	 * Bound through the constructor, not through a field.
	 */
	private Binding<LibraryModel> libraryModel;
	private Binding<FolioApiService> supertype;

	public LibraryApi$$InjectAdapter() {
		// The provide key lets the graph construct LibraryApi. true marks it as a singleton,
		// matching @Singleton.
		super("com.solvilia.dpstips.native_.jsapi.LibraryApi", "members/com.solvilia.dpstips.native_.jsapi.LibraryApi",
				true, LibraryApi.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", LibraryApi.class);
		// Members binding of the superclass, so any fields FolioApiService declares with @Inject
		// are filled too.
		supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.FolioApiService", LibraryApi.class,
				false, true);
	}

	/**
	 * Collects the bindings this type depends on.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The constructor argument is a get binding. The superclass is a members-injection
		// binding.
		getBindings.add(libraryModel);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns the fully injected instance with its dependencies satisfied.
	 */
	@Override
	public LibraryApi get() {
		// Constructor injection comes first, then field injection on the new instance.
		LibraryApi result = new LibraryApi(libraryModel.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override
	public void injectMembers(LibraryApi object) {
		// LibraryApi declares no @Inject fields of its own, so only the superclass fields are
		// injected.
		supertype.injectMembers(object);
	}

}
