package com.cisco.android.instrumentation.recording.core.api;

/**
 * Stand-in for the session replay SDK's session: the platform it recorded on and its times.
 */
public final class Session {
    private final String platform;
    private final long startUnixMs;
    private final long endUnixMs;

    public Session(String platform, long startUnixMs, long endUnixMs) {
        this.platform = platform;
        this.startUnixMs = startUnixMs;
        this.endUnixMs = endUnixMs;
    }

    public String getPlatform() {
        return platform;
    }

    public long getStartUnixMs() {
        return startUnixMs;
    }

    public long getEndUnixMs() {
        return endUnixMs;
    }
}
