/*
 * Dagger binding that builds and fills a BitmapFactory. The linker first calls attach to resolve
 * one binding per injected field, and getDependencies reports those bindings for graph checks.
 * Then get or injectMembers copies each binding's instance into the matching field. If get or
 * injectMembers runs before attach, the binding fields are null and the call throws a
 * NullPointerException.
 */
package com.solvilia.dpstips.native_.image;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for BitmapFactory.
 *
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
    /**
     * One binding per injected instance field of BitmapFactory, each set only by attach.
     */
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingService;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BitmapPool> _bitmapPool;
    private Binding<FolioViewModel> _model;
    private Binding<InstantViewingUtils> _instantViewingUtils;
    private Binding<MemoryManager> _memoryManager;

    public BitmapFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, so the graph reuses one instance; the
        // members key serves injection into an existing object.
        super("com.solvilia.dpstips.native_.image.BitmapFactory", "members/com.solvilia.dpstips.native_.image.BitmapFactory", true, BitmapFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key must equal the dependency's fully qualified class name or the linker cannot
        // resolve it.
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", BitmapFactory.class);
        _settingService = (Binding<SettingsService>)linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", BitmapFactory.class);
        _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.solvilia.dpstips.native_.utils.BitmapUtils", BitmapFactory.class);
        _bitmapPool = (Binding<BitmapPool>)linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapPool", BitmapFactory.class);
        _model = (Binding<FolioViewModel>)linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", BitmapFactory.class);
        _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils", BitmapFactory.class);
        _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.solvilia.dpstips.native_.content.MemoryManager", BitmapFactory.class);
    }

    /**
     * All seven go into dependencies and none into injectionBindings, since the constructor takes
     * no injected arguments.
     */
    @Override public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
        dependencies.add(_fileUtils);
        dependencies.add(_settingService);
        dependencies.add(_bitmapUtils);
        dependencies.add(_bitmapPool);
        dependencies.add(_model);
        dependencies.add(_instantViewingUtils);
        dependencies.add(_memoryManager);
    }

    @Override public BitmapFactory get() {
        BitmapFactory result = new BitmapFactory();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(BitmapFactory object) {
        // Adding an injected field to BitmapFactory needs a matching binding field, request,
        // dependency entry and assignment here.
        object._fileUtils = _fileUtils.get();
        object._settingService = _settingService.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._bitmapPool = _bitmapPool.get();
        object._model = _model.get();
        object._instantViewingUtils = _instantViewingUtils.get();
        object._memoryManager = _memoryManager.get();
    }
}
