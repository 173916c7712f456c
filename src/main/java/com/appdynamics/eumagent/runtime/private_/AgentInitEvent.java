/*
 * Defines the event recorded when the agent starts: a "system-event" stamped with a fresh
 * EventTimestamp, whose details hold one "event" field set to "Agent Init".
 */
package com.appdynamics.eumagent.runtime.private_;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class AgentInitEvent extends AgentEvent {

  private AgentInitEvent(EventTimestamp tsAfterBoot) {
    super("system-event", tsAfterBoot);
  }

  public AgentInitEvent() {
    this(new EventTimestamp());
  }

  @Override public final void writeDetails(JsonWriter writer) {
    try {
      writer.name("event").value("Agent Init");
    } catch (IOException e) {
      // JsonWriter's IOException is rethrown unchecked, so the override needs no throws clause.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
