package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link javax.inject.Inject @Inject} annotated constructors and fields for
 * {@link FolioDescriptorUtils}.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements Provider<FolioDescriptorUtils>, MembersInjector<FolioDescriptorUtils>
{
    private Binding<LibraryModel> _libraryModel;

    public FolioDescriptorUtils$$InjectAdapter()
    {
        // Registered as a singleton binding. The last argument names the class requiring it.
        super("com.solvilia.dpstips.native_.utils.FolioDescriptorUtils", "members/com.solvilia.dpstips.native_.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Resolved during linking. Must run before get() or injectMembers() read it.
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", FolioDescriptorUtils.class);
    }

    /**
     * Used internally to create transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectTypeBindings)
    {
        // Listed so the linker resolves the library model before this binding is used.
        injectTypeBindings.add(_libraryModel);
    }

    /**
     * Returns a fully injected instance of {@link FolioDescriptorUtils}.
     */
    @Override
    public FolioDescriptorUtils get()
    {
        // The constructor is empty, so the library model is set only by injectMembers below.
        FolioDescriptorUtils result = new FolioDescriptorUtils();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(FolioDescriptorUtils object)
    {
        // A NullPointerException follows here if attach() has not run.
        object._libraryModel = _libraryModel.get();
    }

}
