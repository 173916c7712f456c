/*
 * Takes recorded blobs from the event bus into the BlobStore and uploads them to the collector as
 * multipart POST requests. A published RecordingBlob is stored on the executor, and that triggers
 * an upload check; the same check also runs every 15 seconds. The check needs a usable connection,
 * and a non-cellular one unless uploadOnCellular is set. It then snapshots all stored ids and
 * hands them to UploadBlobsTask, which checks the network again and sends five blobs per request.
 * Each blob the collector confirms is announced with a BlobEvent and removed; a "disable-agent"
 * command stops recording instead.
 */
package com.appdynamics.eumagent.runtime.private_;

import android.net.TrafficStats;
import android.util.Pair;

import com.appdynamics.eumagent.runtime.CollectorChannel;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.appdynamics.eumagent.runtime.logging.ADLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BlobUploader implements EventDispatcher.Listener {
    /**
     * Connection types for which no upload is attempted.
     */
    private static final Set<String> unusableNetworkTypes = new HashSet<>(Arrays.asList("offline", "unknown", "unavailable"));
    /**
     * Connection types treated as cellular, which are skipped unless uploadOnCellular is on.
     */
    private static final Set<String> cellularNetworkTypes = new HashSet<>(Arrays.asList("2g", "3g", "4g", "5g", "mobile"));
    final BlobStore blobStore;
    final ScheduledThreadPoolExecutor executor;
    private final NetworkInfoProvider networkInfoProvider;
    private final CollectorContext context;
    private final AgentConfiguration settings;

    public BlobUploader(ScheduledThreadPoolExecutor executor, BlobStore blobStore, CollectorContext context, AgentConfiguration settings, NetworkInfoProvider networkInfoProvider) {
        this.blobStore = blobStore;
        this.executor = executor;
        this.context = context;
        this.settings = settings;
        this.networkInfoProvider = networkInfoProvider;
        // The first check runs 15 seconds after construction, and each later one 15 seconds after
        // the previous check ends.
        executor.scheduleWithFixedDelay(new PeriodicUploadTask(), 15L, 15L, TimeUnit.SECONDS);
        // Blobs published by DataListenerHandler reach onEvent through this registration.
        context.eventBus.registry.register(RecordingBlob.class, this);
    }

    @Override
    public final void onEvent(Object event) {
        // Storing runs on the executor, not on the thread that published the blob.
        if (event instanceof RecordingBlob) this.executor.execute(new StoreBlobTask((RecordingBlob) event));
    }

    final class PeriodicUploadTask implements Runnable {
        private BlobUploader owner;

        private PeriodicUploadTask() {
            this.owner = BlobUploader.this;
        }

        @Override
        public final void run() {
            NetworkInfo networkInfo = this.owner.networkInfoProvider.getNetworkInfo();
            // A null networkInfo counts as no connection. A cellular type such as "4g" passes only
            // with uploadOnCellular, and a type in neither set always passes.
            if (networkInfo != null && !BlobUploader.unusableNetworkTypes.contains(networkInfo.connectionType) && (this.owner.settings.options.uploadOnCellular || !BlobUploader.cellularNetworkTypes.contains(networkInfo.connectionType))) {
                try {
                    // getBlobIds also builds the disk index, so blobs already on disk when the
                    // store was created are included.
                    Set<String> pendingIds = this.owner.blobStore.getBlobIds();
                    if (!pendingIds.isEmpty()) {
                        ADLog.log(1, "Found %d video-blobs to upload.", pendingIds.size());
                        // The upload runs as a separate executor task over this snapshot; blobs
                        // stored later wait for the next check.
                        this.owner.executor.execute(this.owner.new UploadBlobsTask(pendingIds));
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps the task alive, because an exception escaping a
                    // scheduleWithFixedDelay task would cancel all of its later runs.
                    ADLog.logAgentError("Failed to upload video-blobs", e);
                }
            } else {
                ADLog.logVerbose("Skipping video-blob upload because of connection issues");
            }
        }
    }

    final class StoreBlobTask implements Runnable {
        private BlobUploader owner;
        private RecordingBlob blob;

        StoreBlobTask(RecordingBlob blob) {
            this.owner = BlobUploader.this;
            this.blob = blob;
        }

        @Override
        public final void run() {
            try {
                this.owner.blobStore.putBlob(this.blob);
                // Each stored blob triggers an immediate upload check instead of waiting for the
                // next 15-second run.
                this.owner.executor.execute(this.owner.new PeriodicUploadTask());
            } catch (Throwable e) {
                ADLog.logAgentError("Failed to store video-blobs for upload", e);
            }
        }
    }

    final class UploadBlobsTask implements Runnable {
        private final Set<String> blobIds;
        private BlobUploader owner;

        UploadBlobsTask(Set<String> blobIds) {
            this.owner = BlobUploader.this;
            this.blobIds = blobIds;
        }

        @Override
        public final void run() {
            if (this.blobIds.isEmpty()) {
                ADLog.logVerbose("No blobs to upload");
            }

            NetworkInfo networkInfo = this.owner.networkInfoProvider.getNetworkInfo();
            // The network is checked again, because it may have changed while the task waited in
            // the queue.
            if (networkInfo != null && !BlobUploader.unusableNetworkTypes.contains(networkInfo.connectionType) && (this.owner.settings.options.uploadOnCellular || !BlobUploader.cellularNetworkTypes.contains(networkInfo.connectionType))) {
                try {
                    List<List<String>> batches = new ArrayList<>();
                    List<String> currentBatch = new ArrayList<>(5);
                    int count = 0;

                    // Create batches of size 5
                    for (String blobId : this.blobIds) {
                        currentBatch.add(blobId);
                        count++;
                        // With 12 ids this gives batches of 5 and 5, and the last 2 are added
                        // below. The copy is needed because currentBatch is cleared and reused.
                        if (count % 5 == 0) {
                            batches.add(new ArrayList<>(currentBatch));
                            currentBatch.clear();
                        }
                    }
                    if (!currentBatch.isEmpty()) {
                        batches.add(currentBatch);
                    }

                    for (List<String> batch : batches) {
                        CollectorContext ctx = this.owner.context;
                        BlobStore blobStore = this.owner.blobStore;
                        // Send A Batch
                        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                        try {
                            String boundary = "sessionReplayBlob";

                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Header text goes through this writer, while blob bytes are written
                            // straight to the buffer underneath it.
                            PrintWriter writer = new PrintWriter(new OutputStreamWriter(byteArrayOutputStream, "UTF-8"), true);

                            for (String blobId : batch) {

                                RecordingBlob blob = blobStore.getBlob(blobId);
                                // An id that can no longer be read is left out of the body, and
                                // the rest of the batch is still sent.
                                if (blob != null) {
                                    BlobMetadata metadata = blob.metadata;

                                    // Build metadata part

                                    String uuid = blob.blobId;
                                    long start = metadata.startTime.unixMillis;
                                    long end = metadata.endTime.unixMillis;
                                    String source = metadata.source;

                                    String meta = "{\"blobId\":\"" + uuid + "\"," +
                                            "\"startUnixMs\":" + start + "," +
                                            "\"endUnixMs\":" + end + "," +
                                            "\"source\":\"" + source + "\"}";
                                    writer.append("--").append(boundary).append("\r\n");
                                    writer.append("Content-Type: application/json").append("\r\n");
                                    writer.append("Content-Disposition: form-data; name=\"sessionReplayMetadata\"").append("\r\n");
                                    writer.append("Content-Length: " + meta.length()).append("\r\n");
                                    writer.append("\r\n");
                                    writer.append(meta).append("\r\n");

                                    writer.append("\r\n");

                                    // Build data part
                                    writer.append("--").append(boundary).append("\r\n");
                                    writer.append("Content-Type: application/octet-stream").append("\r\n");
                                    writer.append("Content-Disposition: form-data; name=\"sessionReplayData\"").append("\r\n");
                                    byte[] data = blob.data; // blob bytes
                                    writer.append("Content-Length: " + data.length).append("\r\n");
                                    writer.append("\r\n");
                                    // The writer's buffered headers must reach the byte buffer
                                    // before the raw bytes are written, or they would land after
                                    // the data.
                                    writer.flush();
                                    byteArrayOutputStream.write(blob.data);
                                    byteArrayOutputStream.write("\r\n\r\n".getBytes());

                                }
                            }

                            // Final boundary
                            writer.append("--").append(boundary).append("--").append("\r\n");
                            // Closing also flushes the final boundary into the buffer; a
                            // ByteArrayOutputStream can still be read after close.
                            writer.close();

                            byte[] bodyBytes = byteArrayOutputStream.toByteArray();

                            CollectorEndpoint endpoint = ctx.channelState;
                            Pair<String, URL> urlPair = endpoint.blobsUrl;
                            // The blobs URL is cached on the endpoint together with the app key it
                            // was built for, and is rebuilt as "<appKey>/blobs" against baseUrl
                            // when the key changes.
                            if (urlPair == null || !urlPair.first.equals(endpoint.appIdentity.appKey)) {
                                urlPair = new Pair<>(endpoint.appIdentity.appKey, new URL(endpoint.baseUrl, String.format("%s/blobs", endpoint.appIdentity.appKey)));
                                endpoint.blobsUrl = urlPair;
                            }
                            CollectorChannel collector = endpoint.channelFactory.newCollectorChannel();
                            collector.setURL(urlPair.second);
                            collector.setRequestMethod("POST");
                            collector.setConnectTimeout(30000);
                            collector.setReadTimeout(30000);

                            endpoint.appIdentity.addHeaders(collector);
                            collector.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            // The length covers the whole body, boundaries and all parts included.
                            collector.addRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
                            try (OutputStream os = collector.getOutputStream()) {
                                os.write(bodyBytes);
                                os.flush();
                            }

                            int responseCode = collector.getResponseCode();
                            ADLog.logInfo("sessionreplay " + responseCode + " body :" + new String(bodyBytes));

                            // Only a 200 response is read and parsed; any other code skips the
                            // confirmation step for this batch.
                            if (responseCode == 200) {
                                StringBuilder result = new StringBuilder();
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(collector.getInputStream()))) {
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        result.append(line);
                                    }
                                }
                                ADLog.logInfo("sessionreplay " + responseCode + " response :" + result);

                                JSONObject responseObj = new JSONObject(result.toString());

                                // A "disable-agent" command stops recording and skips the per-blob
                                // confirmation.
                                if ("disable-agent".equals(responseObj.optString("command"))) {
                                   Instrumentation.stopSessionReplay();
                                } else {
                                    // getJSONArray throws when "storedBlobIds" is missing, and the
                                    // catch below logs that for this batch only.
                                    JSONArray stored = responseObj.getJSONArray("storedBlobIds");
                                    for (int i = 0; i < stored.length(); i++) {
                                        String uuid = stored.optString(i);
                                        // The blob is read again for its timestamps, which the
                                        // BlobEvent carries, before it is removed.
                                        BlobMetadata metadata = blobStore.getBlob(uuid).metadata;
                                        ctx.eventBus.publish(new BlobEvent(metadata.startTime, metadata.endTime, uuid));
                                        blobStore.removeBlob(uuid);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            ADLog.logAgentError("failed to upload blob", e);
                        }
                        // Reached after every batch, failed or not, because the inner catch
                        // absorbs any Exception.
                        TrafficStats.clearThreadStatsTag();
                    }

                } catch (RuntimeException e) {
                    // A RuntimeException raised outside a batch's own try returns before the
                    // removal loop, so the blobs stay stored.
                    ADLog.logAgentError("Failed to upload blobs", e);
                    return;
                }

                // every blob of this run is dropped from the store, whatever the outcome
                for (String blobId : this.blobIds) {
                    this.owner.blobStore.removeBlob(blobId);
                }

            } else {
                ADLog.logVerbose("Skipping video-blob upload because of connection issues");
            }
        }
    }
}
