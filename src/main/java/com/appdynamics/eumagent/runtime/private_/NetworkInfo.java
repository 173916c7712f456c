/*
 * Package-private value holding a single connection-type string. It is not
 * android.net.NetworkInfo, which NetworkInfoProvider names by its full name to avoid the clash.
 */
package com.appdynamics.eumagent.runtime.private_;

/**
 * The kind of connection the device has now: offline, mobile, wifi or unknown.
 */
final class NetworkInfo {
    final String connectionType;

    NetworkInfo(String connectionType) {
        this.connectionType = connectionType;
    }
}
