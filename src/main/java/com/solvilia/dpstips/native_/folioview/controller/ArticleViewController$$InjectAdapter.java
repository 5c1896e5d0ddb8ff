/*
 * Supplies Dagger field injection for ArticleViewController, which calls the application graph's
 * inject from its constructor. attach asks the Linker for one binding per field type, and
 * getDependencies reports those bindings so Dagger links them first. injectMembers then copies
 * each binding's get() result into the matching field of the target. attach must run before the
 * other two methods, because they read the binding fields that attach fills in.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleViewController>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ArticleViewController's fields
 * </ul>
 */
public final class ArticleViewController$$InjectAdapter
        extends Binding<ArticleViewController>
        implements
        MembersInjector<ArticleViewController> {

    /**
     * Each field stays null until attach runs, and getDependencies and injectMembers dereference
     * all seven.
     */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ArticleCacheUtilities> _articleCacheUtilities;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

    public ArticleViewController$$InjectAdapter() {
        // The provide key is null and the members key starts with "members/", so this binding only
        // fills fields of an existing instance and never constructs one; false marks it as not a
        // singleton.
        super(null, "members/com.solvilia.dpstips.native_.folioview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified class name of the field's type, and
        // ArticleViewController.class is passed as the requiring class.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory", ArticleViewController.class);
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.factories.ViewFactory", ArticleViewController.class);
        _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", ArticleViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", ArticleViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.solvilia.dpstips.native_.content.MemoryManager", ArticleViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.NavigationController", ArticleViewController.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven go into injectMembersBindings and none into getBindings, because they are
        // needed only when fields are injected, not to construct the object.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_articleCacheUtilities);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_navController);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(ArticleViewController object) {
        // These direct assignments work because the target fields are package-private and this
        // adapter sits in the same package.
        object._controllerFactory = _controllerFactory.get();
        object._viewFactory = _viewFactory.get();
        object._articleCacheUtilities = _articleCacheUtilities.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._memoryManager = _memoryManager.get();
        object._navController = _navController.get();
    }

}
