/*
 * Dagger singleton binding for DeviceUtils: it creates the object with its empty constructor, then
 * fills its two injected fields, the shared preferences factory and Resources, from bindings that
 * attach requests by key. attach has to run before get or injectMembers.
 */
package com.solvilia.dpstips.native_.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
      implements MembersInjector<DeviceUtils>, Provider<DeviceUtils>
{
	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
	private Binding<Resources> _resources;

	public DeviceUtils$$InjectAdapter()
	{
		super("com.solvilia.dpstips.native_.utils.DeviceUtils",
				"members/com.solvilia.dpstips.native_.utils.DeviceUtils",
				true,
				DeviceUtils.class);
	}

	@Override
	public void attach(final Linker linker)
	{
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.SharedPreferencesFactory",
				DeviceUtils.class);
		// Resources is requested by its class name, so the graph must supply a binding under that
		// key.
		_resources = (Binding<Resources>) linker.requestBinding(
				"android.content.res.Resources",
				DeviceUtils.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		// Both bindings are member-injection dependencies and none are constructor ones, since the
		// constructor takes no arguments.
		injectMembersBindings.add(_sharedPreferencesFactory);
		injectMembersBindings.add(_resources);
	}

	@Override
	public DeviceUtils get()
	{
		// Fields are set only after construction, so the DeviceUtils constructor cannot use them.
		final DeviceUtils result = new DeviceUtils();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final DeviceUtils object)
	{
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
		object._resources = _resources.get();
	}
}
