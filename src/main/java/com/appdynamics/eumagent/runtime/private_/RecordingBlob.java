package com.appdynamics.eumagent.runtime.private_;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Holds either in-memory bytes with metadata, or open streams to a blob's files on disk. The
 * unused half is null.
 */
class RecordingBlob implements Serializable {
    private final InputStream metadataStream;
    private final InputStream blobStream;
    final byte[] data;
    final BlobMetadata metadata;
    String blobId;

    RecordingBlob(String blobId, byte[] data, String source, EventTimestamp startTime, EventTimestamp endTime) {
        this.blobId = blobId;
        this.data = data;
        this.metadata = new BlobMetadata(source, startTime, endTime);
        this.blobStream = null;
        this.metadataStream = null;

    }


    /**
     * Built for blobs read from disk. Here data and metadata are always null.
     */
    RecordingBlob(String id, InputStream blobStream,InputStream metadataStream) {
        this.blobId = id;
        this.data = null;
        this.metadata = null;
        this.blobStream = blobStream;
        this.metadataStream = metadataStream;


    }

    @Override
    public String toString() {
        return "RecordingBlob{" +
                "blobInputStream=" + blobStream +
                ", metadataInputStream=" + metadataStream +
                ", blobId='" + blobId + '\'' +
                ", blobMetadata=" + metadata +
                '}';
    }
}
