/*
 * Injects the five dependency fields of ContentImpl through Dagger's members-injection mechanism.
 * attach must run first: it asks the Linker for one binding per dependency type, by fully
 * qualified key, with ContentImpl recorded as the requester. getDependencies reports those
 * bindings for linking, and injectMembers copies each binding's value into the matching field of
 * an object that already exists.
 */
package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the enclosing class to "members/name" to inject
 * members onto the super class. This ensures that base classes have
 * their dependencies properly injected and that fields
 * and methods in sub as well as super classes are injected in the
 * proper order.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FileUtils> _fileUtils;
    private Binding<StorageUtils> _storageUtils;

    public ContentImpl$$InjectAdapter() {
        // The provide key is null and the members key is set, so this binding only injects fields
        // into an existing ContentImpl and never supplies instances; false marks it as not a
        // singleton.
        super(null, "members/com.solvilia.dpstips.native_.model.ContentImpl", false, ContentImpl.class);
    }

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", ContentImpl.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", ContentImpl.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", ContentImpl.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", ContentImpl.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.StorageUtils", ContentImpl.class);
    }

    /**
     * All five go into the members-injection set and none into getBindings, since no constructor
     * receives them.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_storageUtils);
    }

    /**
     * The binding fields are null until attach has run, so this must be called only after linking.
     */
    @Override public void injectMembers(ContentImpl object) {
        object._persistenceManager = _persistenceManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._fileUtils = _fileUtils.get();
        object._storageUtils = _storageUtils.get();
    }
}
