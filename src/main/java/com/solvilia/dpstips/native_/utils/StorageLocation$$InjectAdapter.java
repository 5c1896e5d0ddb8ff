package com.solvilia.dpstips.native_.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
        implements MembersInjector<StorageLocation> {
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        // No provide key and not singleton. This binding only injects fields into instances built
        // by StorageLocation's own constructors.
        super(null, "members/com.solvilia.dpstips.native_.utils.StorageLocation", false, StorageLocation.class);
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
        // Both keys must match the keys those types are registered under.
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.StorageUtils", StorageLocation.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", StorageLocation.class);
    }

    /**
     * Adds bindings required by this binding to {@code injectBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Field dependencies only, so nothing goes into getBindings.
        injectBindings.add(_storageUtils);
        injectBindings.add(_fileUtils);
    }

    /**
     * Injects each {@code @Inject} annotated field.
     */
    @Override
    public void injectMembers(StorageLocation object) {
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
