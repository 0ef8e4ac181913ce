/*
 * Owns a single NetworkChangeCallback, created with the monitor, and hands it to the
 * ConnectivityManager on the first start() call so that cellular, ethernet and Wi-Fi network
 * changes reach NetworkType. The registered flag stops later start() calls from registering again.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.vpn2.NetworkType;

import bus.EventBus;

public final class VpnNetworkMonitor
{
    public Context context;

    @SuppressLint("ObsoleteSdkInt")
    public VpnNetworkMonitor(Context context)
    {
        this.context = context;
        this.networkCallback = new NetworkChangeCallback();
    }

    public NetworkChangeCallback networkCallback = null;
    public ConnectivityManager connectivityManager = null;
    /**
     * Set only after registration returns; if registerNetworkCallback throws, the flag stays false
     * and start() will try again.
     */
    public boolean registered = false;

    // Registers the network callback for cellular, ethernet and Wi-Fi networks, once.
    public final void start()
    {
        EventBus bus = EventBus.defaultInstance;
        if (!registered) {
            synchronized (this) {
                // The manager comes from NetworkType.initialize, which is also given the default
                // bus.
                connectivityManager = NetworkType.initialize(context, bus);
                // Transport types in one request are alternatives, so a network matching any of
                // the three is reported.
                NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
                registered = true;
            }
        }
    }
}
