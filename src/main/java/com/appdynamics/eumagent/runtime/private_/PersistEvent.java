package com.appdynamics.eumagent.runtime.private_;

/**
 * Asks the BlobStore to write its memory blobs to disk, as when the app goes to the background.
 */
public final class PersistEvent {
}
