/*
 * Bundles what each collector request needs: the base URL, the app key sent as the X-App-Key
 * header, and a factory for new channels. The blobsUrl field pairs a key string with a URL, so a
 * cached URL can be checked against the current key.
 */
package com.appdynamics.eumagent.runtime.private_;

import android.util.Pair;

import com.appdynamics.eumagent.runtime.CollectorChannel;

import java.net.URL;

/**
 * Where and as whom the agent talks to the collector, with the blobs URL cached for the app key
 * it was built for.
 */
public final class CollectorEndpoint {
    final URL baseUrl;
    final AppIdentity appIdentity;
    /**
     * Gives each request a fresh CollectorChannel, since one channel wraps exactly one connection.
     */
    final ChannelFactory channelFactory = new ChannelFactory();
    /**
     * Neither final nor set in the constructor, so it starts null.
     */
    Pair<String, URL> blobsUrl;

    public CollectorEndpoint(URL baseUrl, String appKey) {
        this.baseUrl = baseUrl;
        this.appIdentity = new AppIdentity(appKey);
    }

    static final class AppIdentity {
        final String appKey;

        AppIdentity(String appKey) {
            this.appKey = appKey;
        }

        void addHeaders(CollectorChannel channel) {
            // addRequestProperty appends rather than replaces, so calling this twice on one
            // channel sends the header twice.
            channel.addRequestProperty("X-App-Key", this.appKey);
        }
    }

    static final class ChannelFactory {
        CollectorChannel newCollectorChannel() {
            return new CollectorChannel();
        }
    }
}
