/*
 * Immutable settings handed to Instrumentation.start. The cellular flag sits in a package-private
 * Options object, so only code in this package can read it.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.net.URL;

/**
 * What the app gives the agent at its start: its app key, the collector's base URL and whether
 * uploads may use a cellular network.
 */
public final class AgentConfiguration {
    public final String appKey;
    public final URL collectorUrl;
    final Options options;

    public AgentConfiguration(String appKey, URL collectorUrl, boolean uploadOnCellular) {
        this.appKey = appKey;
        this.collectorUrl = collectorUrl;
        this.options = new Options(uploadOnCellular);
    }

    static final class Options {
        final boolean uploadOnCellular;

        Options(boolean uploadOnCellular) {
            this.uploadOnCellular = uploadOnCellular;
        }
    }
}
