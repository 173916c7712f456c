package com.cisco.android.instrumentation.recording.core.api;

/**
 * Stand-in for the session replay SDK's listener: takes one recording, or refuses it with false.
 */
public interface DataListener {
    boolean onData(byte[] data, Object session);
}
