/*
 * Dagger 1 members-injection binding for LibraryApiMediator. It has no provide key, so it only
 * fills the fields of an instance created elsewhere. attach resolves one binding per injected
 * service plus the members binding for JsApiMediator, and getDependencies reports all of them as
 * members-injection dependencies. injectMembers then reads each binding and finally delegates to
 * the superclass injector. attach has to run before injectMembers, or the bindings it reads are
 * still null.
 */
package com.solvilia.dpstips.native_.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A per-class holder of injection bindings.
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
	private Binding<AuthenticationApi> _authenticationApi;
	private Binding<LibraryApi> _libraryApi;
	private Binding<TransactionApi> _transactionApi;
	private Binding<DialogApi> _dialogApi;
	private Binding<DeviceApi> _deviceApi;
	private Binding<SettingsApi> _settingsApi;
	private Binding<ConfigurationApi> _configurationApi;
	private Binding<AnalyticsApi> _analyticsApi;
	/**
	 * Injector for the fields declared in JsApiMediator.
	 */
	private Binding<JsApiMediator> supertype;

	public LibraryApiMediator$$InjectAdapter() {
		// The null provide key means instances are not constructed through this binding, only
		// injected.
		super(null, "members/com.solvilia.dpstips.native_.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		// Keys are fully qualified class names, and each service's own binding decides whether the
		// same instance is returned; for example, LibraryApi is @Singleton.
		_authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.AuthenticationApi",
				LibraryApiMediator.class);
		_libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.LibraryApi",
				LibraryApiMediator.class);
		_transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.TransactionApi",
				LibraryApiMediator.class);
		_dialogApi = (Binding<DialogApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.DialogApi",
				LibraryApiMediator.class);
		_deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.DeviceApi",
				LibraryApiMediator.class);
		_settingsApi = (Binding<SettingsApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.SettingsApi",
				LibraryApiMediator.class);
		_configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.ConfigurationApi",
				LibraryApiMediator.class);
		_analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.solvilia.dpstips.native_.jsapi.AnalyticsApi",
				LibraryApiMediator.class);
		// The "members/" prefix asks for JsApiMediator's members injector rather than a provider.
		supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.solvilia.dpstips.native_.jsapi.JsApiMediator", LibraryApiMediator.class,
				false, true);
	}

	/**
	 * Collects the bindings this type depends on.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// getBindings stays empty because nothing is constructed by this binding.
		injectMembersBindings.add(_authenticationApi);
		injectMembersBindings.add(_libraryApi);
		injectMembersBindings.add(_transactionApi);
		injectMembersBindings.add(_dialogApi);
		injectMembersBindings.add(_deviceApi);
		injectMembersBindings.add(_settingsApi);
		injectMembersBindings.add(_configurationApi);
		injectMembersBindings.add(_analyticsApi);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override
	public void injectMembers(LibraryApiMediator object) {
		// Each get() resolves the service through its binding; the subclass fields are set first,
		// then the superclass fields such as _threadUtils.
		object._authenticationApi = _authenticationApi.get();
		object._libraryApi = _libraryApi.get();
		object._transactionApi = _transactionApi.get();
		object._dialogApi = _dialogApi.get();
		object._deviceApi = _deviceApi.get();
		object._settingsApi = _settingsApi.get();
		object._configurationApi = _configurationApi.get();
		object._analyticsApi = _analyticsApi.get();
		supertype.injectMembers(object);
	}

}
