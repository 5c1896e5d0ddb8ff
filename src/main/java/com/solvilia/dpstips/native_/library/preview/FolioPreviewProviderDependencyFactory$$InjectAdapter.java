/*
 * Lets the injection framework build FolioPreviewProviderDependencyFactory: attach looks up a
 * binding for each of the six constructor parameters and for the ApplicationOpenHelper field,
 * getDependencies reports them in separate constructor and field sets, and get constructs the
 * object and then fills the field. attach has to run before get or getDependencies, because until
 * then every binding field is null. The field is set only after the constructor returns, so the
 * constructor cannot use _helper.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.solvilia.dpstips.native_.library.preview.FolioPreviewProviderDependencyFactory}.
 * <p>
 * Note: This class was generated using internal APIs and may change or be
 * removed without notice. Use with caution.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements
		MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
	/**
	 * One binding per constructor parameter, declared in the constructor's argument order.
	 */
	private Binding<SignalFactory> parameter_signalFactory;
	private Binding<BackgroundExecutor> parameter_executor;
	private Binding<FileUtils> parameter_fileUtils;
	private Binding<BitmapFactory> parameter_bitmapFactory;
	private Binding<StreamFactory> parameter_streamFactory;
	private Binding<DistributionService> parameter_distributionService;
	/**
	 * Kept apart from the parameter bindings because it is applied after construction through
	 * injectMembers.
	 */
	private Binding<ApplicationOpenHelper> field__helper;

	public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
		super("com.solvilia.dpstips.native_.library.preview.FolioPreviewProviderDependencyFactory",
				"members/com.solvilia.dpstips.native_.library.preview.FolioPreviewProviderDependencyFactory", true,
				FolioPreviewProviderDependencyFactory.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is a fully qualified type name and must name the same type as the cast on that
		// line; the factory class is passed as the requester.
		parameter_signalFactory = (Binding<SignalFactory>) linker
				.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
		parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
		parameter_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils",
				FolioPreviewProviderDependencyFactory.class);
		parameter_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory",
				FolioPreviewProviderDependencyFactory.class);
		parameter_streamFactory = (Binding<StreamFactory>) linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
		parameter_distributionService = (Binding<DistributionService>) linker.requestBinding(
				"com.solvilia.dpstips.native_.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
		field__helper = (Binding<ApplicationOpenHelper>) linker.requestBinding(
				"com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
	}

	/**
	 * Used internally to retrieve bindings/providers for dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
		// Constructor dependencies all go in the first set.
		injectMembersBindings.add(parameter_signalFactory);
		injectMembersBindings.add(parameter_executor);
		injectMembersBindings.add(parameter_fileUtils);
		injectMembersBindings.add(parameter_bitmapFactory);
		injectMembersBindings.add(parameter_streamFactory);
		injectMembersBindings.add(parameter_distributionService);
		// The field dependency is reported in the second set, separate from constructor
		// parameters.
		injectMembersFieldBindings.add(field__helper);
	}

	/**
	 * Used internally obtain values for each parameter.
	 */
	@Override
	public FolioPreviewProviderDependencyFactory get() {
		// Arguments follow the constructor's parameter order: signal factory, executor, file
		// utils, bitmap factory, stream factory, distribution service.
		FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(parameter_signalFactory.get(),
				parameter_executor.get(), parameter_fileUtils.get(), parameter_bitmapFactory.get(), parameter_streamFactory.get(),
				parameter_distributionService.get());
		// Fills _helper before the object is returned, so callers never receive a factory with
		// that field unset.
		injectMembers(result);
		return result;
	}

	/**
	 * Used internally to inject fields.
	 */
	@Override
	public void injectMembers(FolioPreviewProviderDependencyFactory object) {
		// Direct assignment works because _helper is package-private and this adapter sits in the
		// same package.
		object._helper = field__helper.get();
	}
}
