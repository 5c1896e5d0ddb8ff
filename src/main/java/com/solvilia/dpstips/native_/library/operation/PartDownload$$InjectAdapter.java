/*
 * Performs field injection for PartDownload through a Dagger 1 binding. The Linker calls attach
 * first, which resolves one binding for each injected dependency and a members binding for the
 * Operation superclass. getDependencies reports those ten bindings so the graph can be checked.
 * injectMembers then copies each resolved instance into the matching PartDownload field and lets
 * the superclass binding fill Operation's own fields. injectMembers depends on attach having run,
 * since every binding field starts out null.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is generated in order to inject dependencies in your registered entities.
 */
public final class PartDownload$$InjectAdapter extends Binding<PartDownload> implements MembersInjector<PartDownload> {
	private Binding<NavigationController> _navigationController;
	private Binding<BackgroundExecutor> _executor;
	private Binding<LoggingService> _loggingService;
	private Binding<DistributionService> _distributionService;
	private Binding<InstantViewingUtils> _instantViewingUtils;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FileUtils> _fileUtils;
	private Binding<ArticleCacheUtilities> _articleCacheUtilities;
	private Binding<FolioXmlReader> _folioXmlReader;
	/**
	 * Members-only binding for Operation, so the fields PartDownload inherits are injected as well
	 * as its own.
	 */
	private Binding<Operation> supertype;

	public PartDownload$$InjectAdapter() {
		// Only a members key is registered and the provide key is null, so this binding fills
		// fields of instances built elsewhere rather than constructing PartDownload; the false
		// argument marks it as not a singleton.
		super(null, "members/com.solvilia.dpstips.native_.library.operation.PartDownload", false, PartDownload.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified type name of the dependency, and PartDownload.class is
		// passed as the type that requires it.
		_navigationController = (Binding<NavigationController>)linker.requestBinding(
				"com.solvilia.dpstips.native_.folioview.controller.NavigationController", PartDownload.class);
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", PartDownload.class);
		_loggingService = (Binding<LoggingService>)linker.requestBinding(
				"com.solvilia.dpstips.native_.logging.LoggingService", PartDownload.class);
		_distributionService = (Binding<DistributionService>)linker.requestBinding(
				"com.solvilia.dpstips.native_.distribution.DistributionService", PartDownload.class);
		_instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding(
				"com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils", PartDownload.class);
		_streamFactory = (Binding<StreamFactory>)linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.factories.StreamFactory", PartDownload.class);
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils",
				PartDownload.class);
		_articleCacheUtilities = (Binding<ArticleCacheUtilities>)linker.requestBinding(
				"com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities", PartDownload.class);
		_folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding(
				"com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader", PartDownload.class);
		// The members/ prefix requests Operation's field injector, not a provider of Operation
		// instances.
		supertype = (Binding<Operation>)linker.requestBinding(
				"members/com.solvilia.dpstips.native_.library.operation.Operation", PartDownload.class, false, true);
	}

	/**
	 * Gets the set of direct dependencies for
	 * this binding.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> bindings) {
		// All ten bindings are added as direct dependencies; nothing is added to injectBindings.
		bindings.add(_navigationController);
		bindings.add(_executor);
		bindings.add(_loggingService);
		bindings.add(_distributionService);
		bindings.add(_instantViewingUtils);
		bindings.add(_streamFactory);
		bindings.add(_fileUtils);
		bindings.add(_articleCacheUtilities);
		bindings.add(_folioXmlReader);
		bindings.add(supertype);
	}

	/**
	 * Injects any @Inject annotated fields
	 * in the given instance, and all
	 * supertype's fields.
	 */
	@Override
	public void injectMembers(PartDownload object) {
		// Each get() returns the instance the linked binding supplies at injection time.
		object._navigationController = _navigationController.get();
		object._executor = _executor.get();
		object._loggingService = _loggingService.get();
		object._distributionService = _distributionService.get();
		object._instantViewingUtils = _instantViewingUtils.get();
		object._streamFactory = _streamFactory.get();
		object._fileUtils = _fileUtils.get();
		object._articleCacheUtilities = _articleCacheUtilities.get();
		object._folioXmlReader = _folioXmlReader.get();
		// Runs last, after PartDownload's own fields are set, to inject the fields declared on
		// Operation.
		supertype.injectMembers(object);
	}

}
