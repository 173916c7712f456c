/*
 * Pairs SystemClock uptime, which stops during deep sleep and ignores changes to the wall clock,
 * with wall-clock time. The no-argument constructor reads both clocks now; the other takes given
 * values, as the tests do.
 */
package com.appdynamics.eumagent.runtime.private_;

import android.os.SystemClock;

/**
 * A moment as uptime since boot and as wall-clock time, both in milliseconds.
 */
public final class EventTimestamp {
    final long uptimeMillis;
    final long unixMillis;

    public EventTimestamp() {
        this(SystemClock.uptimeMillis(), System.currentTimeMillis());
    }

    EventTimestamp(long uptimeMillis, long unixMillis) {
        this.uptimeMillis = uptimeMillis;
        this.unixMillis = unixMillis;
    }
}
