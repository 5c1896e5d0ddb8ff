package com.solvilia.dpstips.native_.folioview.cache;

import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<ArticleCacheUtilities>} that provides instances of
 * {@link ArticleCacheUtilities} and injects their members.
 */
public final class ArticleCacheUtilities$$InjectAdapter extends Binding<ArticleCacheUtilities>
        implements MembersInjector<ArticleCacheUtilities>, Provider<ArticleCacheUtilities> {

    /**
     * These stay null until attach runs, so get and injectMembers must only be called after
     * linking.
     */
    private Binding<FileUtils> _fileUtils;
    private Binding<StreamFactory> _streamFactory;

    public ArticleCacheUtilities$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching @Singleton on
        // ArticleCacheUtilities.
        super("com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities", "members/com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities", true, ArticleCacheUtilities.class);
    }

    /**
     * Requests the bindings for the dependencies of this binding.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", ArticleCacheUtilities.class);
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.factories.StreamFactory", ArticleCacheUtilities.class);
    }

    /**
     * Collects the dependencies of this binding.
     */
    @Override public void getDependencies(Set<Binding<?>> injected, Set<Binding<?>> dependencies) {
        // Both bindings are reported so the linker resolves them before this binding is used.
        dependencies.add(_fileUtils);
        dependencies.add(_streamFactory);
    }

    /**
     * Creates the instance to be injected.
     */
    @Override public ArticleCacheUtilities get() {
        // Fields are injected after construction, so _fileUtils and _streamFactory are still null
        // inside the constructor.
        ArticleCacheUtilities result = new ArticleCacheUtilities();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the annotated fields of {@code object}.
     */
    @Override public void injectMembers(ArticleCacheUtilities object) {
        object._fileUtils = _fileUtils.get();
        object._streamFactory = _streamFactory.get();
    }
}
