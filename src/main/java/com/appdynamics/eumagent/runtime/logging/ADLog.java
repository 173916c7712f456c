/*
 * Static wrapper over android.util.Log. The level-taking method maps agent levels onto Android
 * priorities and checks isLoggable first. The error methods write unconditionally.
 */
package com.appdynamics.eumagent.runtime.logging;

import android.util.Log;

/**
 * The agent's log, written through android.util.Log under one tag. Levels run from 1 (verbose)
 * to 5 (error), one below Android's priorities.
 */
public final class ADLog {
    private static final String TAG = "ReplayAgent";

    private ADLog() {
    }

    public static boolean isVerboseLoggingEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    // Formats the message only when its level is written
    public static void log(int level, String format, Object... args) {
        // Adds one to reach Android's priorities. For example, logInfo passes 3, which becomes 4,
        // Log.INFO; logVerbose passes 1, which becomes 2, Log.VERBOSE.
        if (Log.isLoggable(TAG, level + 1)) {
            Log.println(level + 1, TAG, String.format(format, args));
        }
    }

    public static void logVerbose(String message) {
        log(1, "%s", message);
    }

    public static void logInfo(String message) {
        log(3, "%s", message);
    }

    /**
     * No isLoggable check here, so errors are written whatever level the tag is set to.
     */
    public static void logAgentError(String message) {
        Log.e(TAG, message);
    }

    public static void logAgentError(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
