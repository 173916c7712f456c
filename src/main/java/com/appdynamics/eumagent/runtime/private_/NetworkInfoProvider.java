/*
 * Maps Android's active network to one of four strings each time it is asked. Nothing is cached,
 * so every call reflects the state at that moment.
 */
package com.appdynamics.eumagent.runtime.private_;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Reads the connection type from Android's active network.
 */
public final class NetworkInfoProvider {
    private final ConnectivityManager connectivityManager;

    public NetworkInfoProvider(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    NetworkInfo getNetworkInfo() {
        android.net.NetworkInfo active = this.connectivityManager.getActiveNetworkInfo();
        // Covers both no active network, as when a test sets it to null, and a network that exists
        // but is not connected.
        if (active == null || !active.isConnected()) {
            return new NetworkInfo("offline");
        }
        // Any other transport, such as Ethernet or Bluetooth, falls through to "unknown".
        switch (active.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return new NetworkInfo("mobile");
            case ConnectivityManager.TYPE_WIFI:
                return new NetworkInfo("wifi");
            default:
                return new NetworkInfo("unknown");
        }
    }
}
