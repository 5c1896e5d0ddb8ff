/*
 * Injects the eight dependency fields of ArticleContentViewController for the Dagger 1 runtime.
 * The binding is keyed as members-only, so it fills in an existing controller instead of creating
 * one. The Linker first calls attach, which asks for one binding per field. getDependencies then
 * reports those bindings, and injectMembers copies each binding's value into the matching
 * package-private field. attach must run before the other two methods, because until then every
 * binding field here is null.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.analytics.AnalyticsFolioController;
import com.solvilia.dpstips.native_.content.ContentFactory;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.content.overlays.OverlayFactory;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter for injecting {@link ArticleContentViewController}
 */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController>
		implements MembersInjector<ArticleContentViewController> {

	/**
	 * Each field stays null until attach stores the binding the Linker returns for that dependency
	 * type.
	 */
	private Binding<ViewFactory> _viewFactory;
	private Binding<ContentFactory> _contentFactory;
	private Binding<OverlayFactory> _overlayFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<AnalyticsFolioController> _analyticsFolioController;
	private Binding<SignalFactory> _signalFactory;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;

	public ArticleContentViewController$$InjectAdapter() {
		// The null provide key and the "members/" key mean this binding only injects an existing
		// controller and never constructs one; false marks it as not a singleton, and the class is
		// recorded as the requester.
		super(null, "members/com.solvilia.dpstips.native_.folioview.controller.ArticleContentViewController", false,
				ArticleContentViewController.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(final Linker linker) {

		// Inject fields
		_viewFactory = (Binding<ViewFactory>) linker
				.requestBinding("com.solvilia.dpstips.native_.utils.factories.ViewFactory", ArticleContentViewController.class);

		// Each request key is the dependency's fully qualified class name, so moving or renaming
		// that type means changing this string as well.
		_contentFactory = (Binding<ContentFactory>) linker.requestBinding(
				"com.solvilia.dpstips.native_.content.ContentFactory", ArticleContentViewController.class);

		_overlayFactory = (Binding<OverlayFactory>) linker.requestBinding(
				"com.solvilia.dpstips.native_.content.overlays.OverlayFactory", ArticleContentViewController.class);

		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils",
				ArticleContentViewController.class);

		_analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.AnalyticsFolioController",
				ArticleContentViewController.class);

		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"com.solvilia.dpstips.native_.signal.SignalFactory", ArticleContentViewController.class);

		_memoryManager = (Binding<MemoryManager>) linker.requestBinding(
				"com.solvilia.dpstips.native_.content.MemoryManager", ArticleContentViewController.class);

		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", ArticleContentViewController.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(final Set<Binding<?>> bindings, final Set<Binding<?>> injectMembers) {

		// Inject fields
		injectMembers.add(_viewFactory);
		// All eight bindings go into injectMembers and none into bindings, because they feed
		// fields rather than constructor arguments.
		injectMembers.add(_contentFactory);
		injectMembers.add(_overlayFactory);
		injectMembers.add(_folioViewUtils);
		injectMembers.add(_analyticsFolioController);
		injectMembers.add(_signalFactory);
		injectMembers.add(_memoryManager);
		injectMembers.add(_threadUtils);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(final ArticleContentViewController obj) {

		// Inject fields
		obj._viewFactory = _viewFactory.get();
		// Each get() returns the value from the binding that attach linked.
		obj._contentFactory = _contentFactory.get();
		obj._overlayFactory = _overlayFactory.get();
		obj._folioViewUtils = _folioViewUtils.get();
		obj._analyticsFolioController = _analyticsFolioController.get();
		obj._signalFactory = _signalFactory.get();
		obj._memoryManager = _memoryManager.get();
		obj._threadUtils = _threadUtils.get();
	}
}
