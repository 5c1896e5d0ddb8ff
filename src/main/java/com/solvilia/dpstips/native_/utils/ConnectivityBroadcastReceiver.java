/*
 * Receives broadcasts, injects itself from the application graph, then hands the active network
 * info from the connectivity service to NetworkUtils.
 */
package com.solvilia.dpstips.native_.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solvilia.dpstips.native_.MainApplication;

import javax.inject.Inject;

public class ConnectivityBroadcastReceiver
		extends BroadcastReceiver
{
	@Inject NetworkUtils _networkUtils;

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		MainApplication mainApplication = ((MainApplication) context.getApplicationContext());
		// _networkUtils is unset until this call fills it, so it has to come before the update
		// below.
		mainApplication.getApplicationGraph().inject(this);

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		_networkUtils.updateNetworkInfo(manager.getActiveNetworkInfo());
	}
}
