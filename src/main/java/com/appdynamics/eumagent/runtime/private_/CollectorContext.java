/*
 * Bundles the collector endpoint and the event bus that BlobUploader uses to send blobs and
 * publish events.
 */
package com.appdynamics.eumagent.runtime.private_;

public final class CollectorContext {
    final CollectorEndpoint channelState;
    final EventDispatcher eventBus;

    public CollectorContext(CollectorEndpoint channelState, EventDispatcher eventBus) {
        this.channelState = channelState;
        this.eventBus = eventBus;
    }
}
