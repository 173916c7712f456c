/*
 * Announces a stored recording blob as an "sre" event that spans the recording's start and end
 * timestamps and writes the blob id into its details. BlobUploader publishes one for each id the
 * collector confirms.
 */
package com.appdynamics.eumagent.runtime.private_;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BlobEvent extends AgentEvent {

  private String blobId;

  public BlobEvent(EventTimestamp timestamp, EventTimestamp clientTimestamp,String blobId) {
    // The blob id goes to the superclass and is also kept here for writeDetails.
    super("sre",timestamp,clientTimestamp,blobId);
    this.blobId = blobId;
  }

  @Override
  public final void writeDetails(JsonWriter writer) {
    try {
      writer.name("blobId").value(blobId);
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
