/*
 * Dagger binding for ConnectivityBroadcastReceiver. attach looks up the NetworkUtils binding by
 * key, getDependencies reports it as a member-injection dependency, and get or injectMembers fill
 * the receiver's _networkUtils field from it. attach must run before get or injectMembers, since
 * both read the binding it stores.
 */
package com.solvilia.dpstips.native_.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConnectivityBroadcastReceiver$$InjectAdapter extends Binding<ConnectivityBroadcastReceiver>
      implements MembersInjector<ConnectivityBroadcastReceiver>, Provider<ConnectivityBroadcastReceiver>
{
	private Binding<NetworkUtils> _networkUtils;

	public ConnectivityBroadcastReceiver$$InjectAdapter()
	{
		// The false flag means each get call builds a new receiver instead of sharing one.
		super("com.solvilia.dpstips.native_.utils.ConnectivityBroadcastReceiver",
				"members/com.solvilia.dpstips.native_.utils.ConnectivityBroadcastReceiver",
				false,
				ConnectivityBroadcastReceiver.class);
	}

	@Override
	public void attach(final Linker linker)
	{
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
				"com.solvilia.dpstips.native_.utils.NetworkUtils",
				ConnectivityBroadcastReceiver.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_networkUtils);
	}

	@Override
	public ConnectivityBroadcastReceiver get()
	{
		final ConnectivityBroadcastReceiver result = new ConnectivityBroadcastReceiver();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final ConnectivityBroadcastReceiver object)
	{
		// The field is assigned directly, so it must stay package-visible in the receiver.
		object._networkUtils = _networkUtils.get();
	}
}
