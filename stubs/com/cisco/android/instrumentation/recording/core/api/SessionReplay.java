package com.cisco.android.instrumentation.recording.core.api;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the session replay SDK, which is not served: it records nothing itself. While it
 * is started, record hands the given bytes and session to every data listener.
 */
public final class SessionReplay {
    private static final SessionReplay instance = new SessionReplay();
    private final Collection<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    public static SessionReplay getInstance() {
        return instance;
    }

    public Collection<DataListener> getDataListeners() {
        return dataListeners;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** Returns whether every listener took the recording; false when not started. */
    public boolean record(byte[] data, Object session) {
        boolean taken = started;
        for (DataListener listener : dataListeners) {
            taken &= started && listener.onData(data, session);
        }
        return taken;
    }
}
