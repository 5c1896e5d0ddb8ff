package com.solvilia.dpstips.native_.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 *         Helper class to provide global information regarding the connectivity
 *         of the device.
 */
@Singleton
public class NetworkUtils
{

    /**
     * Monitors connectivity while an Activity is resumed and stops
     * monitoring when it is paused.
     */
    protected static class NetworkActivityLifecycleListener implements
            Application.ActivityLifecycleCallbacks
    {
        /**
         * One listener per NetworkUtils; pausing unregisters from the same activity that resuming
         * registered, keeping the calls paired.
         */
        public NetworkActivityLifecycleListener(NetworkUtils networkUtils)
        {
            this._networkUtils = networkUtils;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle)
        {
        }

        @Override
        public void onActivityDestroyed(Activity obj)
        {
        }

        @Override
        public void onActivityPaused(Activity obj)
        {
            // unregisterReceiver throws if the receiver is not registered with this context, so it
            // relies on a matching resume.
            _networkUtils.stopMonitoringNetworkState(obj);
        }

        @Override
        public void onActivityResumed(Activity obj)
        {
            _networkUtils.monitorNetworkState(obj);
        }

        @Override
        public void onActivitySaveInstanceState(Activity obj, Bundle arg1)
        {
        }

        @Override
        public void onActivityStarted(Activity obj)
        {
        }

        @Override
        public void onActivityStopped(Activity obj)
        {
        }

        NetworkUtils _networkUtils;
    }

    /**
     * Registers lifecycle callbacks for every activity in the application. Monitoring starts at
     * the first resume, not here.
     */
    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, 
            Application app)
    {
        // follow the Activity lifecycle to monitor connectivity
        //
        app.registerActivityLifecycleCallbacks(new NetworkActivityLifecycleListener(this));
        
        this._networkChangedSignal = signalFactory.createSignal();
        this._connectivityManager = connectivityManager;
    }

    public void monitorNetworkState(Context obj)
    {
        // The same receiver instance is registered with each resumed activity context.
        obj.registerReceiver(this._receiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // Refreshes at once, so state is current before any connectivity broadcast arrives.
        this.updateNetworkInfo();
    }

    public void stopMonitoringNetworkState(Context obj)
    {
        obj.unregisterReceiver(this._receiver);
    }

    public void updateNetworkInfo()
    {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    /**
     * Synchronized with isOnline and getNetworkInfo so readers see _networkInfo and _isConnected
     * as a pair. Listeners run while the lock is held.
     */
    synchronized void updateNetworkInfo(NetworkInfo info)
    {
        // Normally injected; fetched here only if the constructor was given none.
        if (this._connectivityManager == null)
        {
            this._connectivityManager = (ConnectivityManager) MainApplication
                    .getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean connectionChanged = false;
        // Different info replaces the stored one and recomputes the connected flag; a null info
        // means disconnected.
        if (!areNetworkInfosEqual(this._networkInfo, info))
        {
            this._networkInfo = info;
            this._isConnected = this._networkInfo != null && this._networkInfo.isConnected();
            connectionChanged = true;
        }
        else if (this._networkInfo != null
                && this._networkInfo.isConnected() != this._isConnected)
        {
            this._isConnected = this._networkInfo.isConnected();
            connectionChanged = true;
        }

        if (connectionChanged)
        {
            // Dispatches only on a change. The payload may be null when no network is active.
            this._networkChangedSignal.dispatch(this._networkInfo);
        }
    }

    /**
     * Returns a value indicating whether a generic internet connection is
     * available to the device. This does not check for reachability to particular
     * hosts; it only checks that some network is actively connected.
     * 
     * @return {@code true} if the host is online. Otherwise {@code false}.
     */
    public synchronized boolean isOnline()
    {
        return this._isConnected;
    }

    /**
     * Retrieves the {@link NetworkInfo} for the current active network. See
     * {@link ConnectivityManager#getActiveNetworkInfo} for more info.
     * 
     * @return Returns the system's current network information for the
     *         connected network that should currently be used to access the
     *         Internet. Will be {@code null} if there is no network.
     */
    public synchronized NetworkInfo getNetworkInfo()
    {
        return this._networkInfo;
    }

    public Signal<NetworkInfo> getNetworkChangedSignal()
    {
        return this._networkChangedSignal;
    }
    
    /**
     * Whether the active network is metered.
     */
    public boolean isNetworkMetered()
    {
        // Uses the manager cached by updateNetworkInfo.
        return ConnectivityManagerCompat.isActiveNetworkMetered(this._connectivityManager);
    }
    
    /**
     * Both null counts as equal, one null as unequal. Otherwise fields are compared, not identity.
     */
    boolean areNetworkInfosEqual(NetworkInfo info1, NetworkInfo info2)
    {
        boolean equal = (info1 == info2);
        if (!equal && info1 != null && info2 != null)
        {
            equal = Objects.equal(info1.getType(), info2.getType())
                    && Objects.equal(info1.getSubtype(), info2.getSubtype())
                    && Objects.equal(info1.getState(), info2.getState())
                    && Objects.equal(info1.getDetailedState(), info2.getDetailedState())
                    && Objects.equal(info1.isAvailable(), info2.isAvailable())
                    && Objects.equal(info1.isFailover(), info2.isFailover())
                    && Objects.equal(info1.isRoaming(), info2.isRoaming())
                    && Objects.equal(info1.getExtraInfo(), info2.getExtraInfo())
                    && Objects.equal(info1.getReason(), info2.getReason());
        }

        return equal;
    }

    private ConnectivityManager _connectivityManager;

    private boolean _isConnected = false;

    private NetworkInfo _networkInfo = null;

    /**
     * One receiver shared by all activities that register it.
     */
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;
}
