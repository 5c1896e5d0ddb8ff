package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
        implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
    /**
     * All three are field dependencies, filled after construction.
     */
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

    public RenditionUtils$$InjectAdapter() {
        // Provide key and members key follow the same pattern as the other bindings. True marks it
        // singleton.
        super("com.solvilia.dpstips.native_.utils.RenditionUtils", "members/com.solvilia.dpstips.native_.utils.RenditionUtils", true,
                RenditionUtils.class);
    }

    /**
     * Links bindings required by this binding.
     *
     * @param linker the linker that can retrieve bindings for dependencies of
     *             this binding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each requested key must equal the key the dependency's own binding was registered under,
        // or linking fails.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", RenditionUtils.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel",
                RenditionUtils.class);
        _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FolioDescriptorUtils",
                RenditionUtils.class);
    }

    /**
     * Adds bindings required by this binding to {@code injectBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Added to injectBindings, not getBindings, because these are fields rather than
        // constructor arguments.
        injectBindings.add(_deviceUtils);
        injectBindings.add(_libraryModel);
        injectBindings.add(_folioDescriptorUtils);
    }

    /**
     * Returns a new fully injected instance.
     */
    @Override
    public RenditionUtils get() {
        // Fields are null after the no-argument constructor. The object is usable only once
        // injectMembers has filled them.
        RenditionUtils result = new RenditionUtils();
        injectMembers(result);
        return result;
    }

    /**
     * Injects each {@code @Inject} annotated field.
     */
    @Override
    public void injectMembers(RenditionUtils object) {
        // Each field gets whatever its binding's get() returns, the shared instance for singleton
        // bindings.
        object._deviceUtils = _deviceUtils.get();
        object._libraryModel = _libraryModel.get();
        object._folioDescriptorUtils = _folioDescriptorUtils.get();
    }
}
