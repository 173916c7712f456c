package com.appdynamics.eumagent.runtime.private_;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Holds a blob's bytes with metadata, handed over in memory or read back from its files on disk,
 * whose streams it keeps; for an in-memory blob those are null.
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
     * Built for blobs read from disk: reads the bytes and the metadata that BlobStore wrote, then
     * closes both streams.
     */
    RecordingBlob(String id, InputStream blobStream,InputStream metadataStream) throws IOException {
        this.blobId = id;
        this.blobStream = blobStream;
        this.metadataStream = metadataStream;
        try (InputStream blobIn = blobStream; InputStream metadataIn = metadataStream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = blobIn.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            this.data = bytes.toByteArray();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(metadataIn, StandardCharsets.UTF_8)).getAsJsonObject();
            this.metadata = new BlobMetadata(json.get("source").getAsString(),
                    timestamp(json.get("startUnixMs").getAsLong()), timestamp(json.get("endUnixMs").getAsLong()));
        }
    }

    // Maps wall-clock time onto uptime, as DataListenerHandler does for a new recording
    private static EventTimestamp timestamp(long unixMillis) {
        return new EventTimestamp(SystemClock.uptimeMillis() - (System.currentTimeMillis() - unixMillis), unixMillis);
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
