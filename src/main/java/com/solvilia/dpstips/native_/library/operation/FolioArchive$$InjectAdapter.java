/*
 * Wires a FolioArchive into a Dagger 1 object graph. attach must run first. It looks up one
 * binding for each injected field, plus a members-only binding for the Operation superclass.
 * getDependencies reports all of them as field-injection dependencies, because building the object
 * needs no arguments. get creates a new FolioArchive through its no-argument constructor and
 * passes it to injectMembers. injectMembers fills the seven fields from their bindings and then
 * lets the superclass binding inject the inherited fields.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> 
{
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DownloadManager> _downloadManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<Operation> supertype;

    public FolioArchive$$InjectAdapter() {
        // The first key is used to provide instances and the second for members-only injection.
        // false marks the binding as not a singleton, so every get() returns a new object.
        super("com.solvilia.dpstips.native_.library.operation.FolioArchive", "members/com.solvilia.dpstips.native_.library.operation.FolioArchive", false, FolioArchive.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", FolioArchive.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", FolioArchive.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", FolioArchive.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", FolioArchive.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", FolioArchive.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.DownloadManager", FolioArchive.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.solvilia.dpstips.native_.content.MediaPlaybackManager", FolioArchive.class);
        // The members/ key asks only for Operation's field injection, not for a way to build an
        // Operation, so inherited fields can be filled on an object that already exists.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", FolioArchive.class, false, true);
    }

    /**
     * Nothing goes into getBindings because the constructor takes no injected parameters. Every
     * binding listed here is needed only by injectMembers.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(supertype);
    }

    @Override public FolioArchive get() {
        FolioArchive result = new FolioArchive();
        injectMembers(result);
        return result;
    }

    /**
     * Each binding is read with get(), so attach must have run first; otherwise the binding fields
     * are still null and this throws. This class's fields are set before the Operation fields, and
     * the supertype binding handles everything declared higher up.
     */
    @Override public void injectMembers(FolioArchive object) {
        object._fileUtils = _fileUtils.get();
        object._settingsService = _settingsService.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._executor = _executor.get();
        object._downloadManager = _downloadManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        supertype.injectMembers(object);
    }

}
