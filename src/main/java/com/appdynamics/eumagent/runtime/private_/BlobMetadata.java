/*
 * Holds a recording's source platform and its start and end timestamps, fixed at construction and
 * package-visible.
 */
package com.appdynamics.eumagent.runtime.private_;

public final class BlobMetadata {
    final String source;
    final EventTimestamp startTime;
    final EventTimestamp endTime;

    BlobMetadata(String source, EventTimestamp startTime, EventTimestamp endTime) {
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
