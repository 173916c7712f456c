/*
 * Base class of the agent's events. Subclasses supply a type and timestamp, optionally a client
 * timestamp and an id, and add their own fields through writeDetails.
 */
package com.appdynamics.eumagent.runtime.private_;

import com.google.gson.stream.JsonWriter;

/**
 * An event of the agent: its type, when it happened and, for some, the client's time and an id.
 * Each kind writes its own details.
 */
public abstract class AgentEvent {
    final String type;
    final EventTimestamp timestamp;
    final EventTimestamp clientTimestamp;
    final String id;

    /**
     * Leaves the client timestamp and the id null.
     */
    AgentEvent(String type, EventTimestamp timestamp) {
        this(type, timestamp, null, null);
    }

    AgentEvent(String type, EventTimestamp timestamp, EventTimestamp clientTimestamp, String id) {
        this.type = type;
        this.timestamp = timestamp;
        this.clientTimestamp = clientTimestamp;
        this.id = id;
    }

    /**
     * The caller has already opened a JSON object. Implementations write only name/value pairs,
     * without beginObject or endObject, since BlobStoreTest writes two events into one object.
     */
    public abstract void writeDetails(JsonWriter writer);
}
