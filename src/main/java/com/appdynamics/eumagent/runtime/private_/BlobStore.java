/*
 * Keeps recording blobs in memory and on disk, and caps the two together so the oldest blobs are
 * evicted as new ones arrive. New blobs enter memoryBlobs through putBlob. persistAll moves every
 * in-memory blob to two files, the raw bytes and a JSON metadata file, either when a PersistEvent
 * arrives or when the periodic task finds no removal in the last minute. The disk index,
 * diskBlobIds with diskBlobCount, is built lazily from file modification times and kept in step as
 * files are written and deleted. Methods that touch this state synchronize on the instance,
 * because executor tasks and the event bus call in from other threads.
 */
package com.appdynamics.eumagent.runtime.private_;

import android.os.SystemClock;

import com.appdynamics.eumagent.runtime.logging.ADLog;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BlobStore implements EventDispatcher.Listener {
    /**
     * Time of the latest removal, which PersistTask compares against uptime; it starts at 0.
     */
    private long lastActivityMillis = 0L;
    /**
     * Insertion-ordered, so iteration begins with the oldest in-memory blob; putBlob re-inserts an
     * id to move it to the newest end.
     */
    private final Map<String, RecordingBlob> memoryBlobs;
    /**
     * -1 means the disk index has not been built; loadDiskIndex fills it and clearAll resets it to
     * -1.
     */
    private int diskBlobCount = -1;
    private final File directory;
    /**
     * Ids of blobs on disk, oldest first; it is not final because loadDiskIndex replaces the whole
     * set.
     */
    private Set<String> diskBlobIds;

    public BlobStore(File directory, EventDispatcher eventBus, ScheduledThreadPoolExecutor executor) {
        this.directory = directory;
        this.memoryBlobs = new LinkedHashMap<>(16, 1.0F);
        this.diskBlobIds = new LinkedHashSet<>(16, 1.0F);
        // The first run comes one minute after construction, and each later run one minute after
        // the previous run ends.
        executor.scheduleWithFixedDelay(new PersistTask(), 60000L, 60000L, TimeUnit.MILLISECONDS);
        // A PersistEvent arriving through onEvent flushes memory to disk at once, without the idle
        // check.
        eventBus.registry.register(PersistEvent.class, this);
    }

    /**
     * Flushes memory to disk only when lastActivityMillis is more than 60 s behind the current
     * uptime, so the flush waits while removals keep happening.
     */
    final class PersistTask implements Runnable {
        private BlobStore owner;

        private PersistTask() {
            this.owner = BlobStore.this;
        }

        @Override
        public final void run() {
            if (this.owner.lastActivityMillis + 60000L < SystemClock.uptimeMillis()) {
                ADLog.logVerbose("Persisting blobs due to lack of activity");
                this.owner.persistAll();
            } else {
                ADLog.logVerbose("Not persisting blobs, due to too much activity");
            }
        }
    }

    /**
     * Memory is checked first, so a blob held in both places is served from memory. A read failure
     * on disk is logged and yields null, which callers must handle.
     */
    public final synchronized RecordingBlob getBlob(String blobId) {
        try {
            if (this.memoryBlobs.containsKey(blobId)) {
                return this.memoryBlobs.get(blobId);
            }

            // A disk blob is read back from its files. A missing file throws, and the catch below
            // turns that into null.
            return loadBlob(blobId);

        } catch (Exception e) {
            ADLog.log(3, "Failed to open blob input stream for blob %s", new File(this.directory, "sessionreplay-" + blobId + ".blob"));
            return null;
        }

    }

    /**
     * Opens the bytes file and its metadata file; RecordingBlob reads both fully and closes them.
     */
    private synchronized RecordingBlob loadBlob(String blobId) throws IOException {
        File blob = new File(this.directory, "sessionreplay-" + blobId + ".blob");
        File meta = new File(this.directory, "sessionreplay-" + blobId + "_metadata.json");

        if (ADLog.isVerboseLoggingEnabled()) {
            ADLog.log(1, "Reading recording blob at: %s", blob.getAbsolutePath());
        }

        // Closes the blob stream too when the metadata file cannot be opened.
        try (InputStream blobStream = Files.newInputStream(blob.toPath())) {
            return new RecordingBlob(blobId, blobStream, Files.newInputStream(meta.toPath()));
        }
    }


    /**
     * Returns a new unordered union of disk and memory ids, so callers may iterate it while the
     * store changes; an id held in both places appears once.
     */
    final synchronized Set<String> getBlobIds() {
        this.loadDiskIndex();
        Set<String> ids = new HashSet<>(this.diskBlobIds);
        ids.addAll(this.memoryBlobs.keySet());
        ADLog.log(1, "Total blobs returned: %d", ids.size());
        return ids;
    }

    /**
     * Eviction runs only for a new id; an existing id is removed and put again, which moves it to
     * the newest position without growing the count.
     */
    public final synchronized void putBlob(RecordingBlob blob) {
        if (!this.memoryBlobs.containsKey(blob.blobId)) {
            this.evictIfFull();
        }

        this.memoryBlobs.remove(blob.blobId);
        this.memoryBlobs.put(blob.blobId, blob);
    }

    // Keeps at most 16 blobs in memory and on disk together, dropping the oldest ones first
    private synchronized void evictIfFull() {
        this.loadDiskIndex();
        int memoryCount = this.memoryBlobs.size();
        // Frees room for one more blob: with 10 in memory and 6 on disk, 10 + 6 - 16 + 1 = 1 blob
        // is evicted, taken from disk first and oldest first. diskBlobCount is valid here because
        // loadDiskIndex has just run.
        int toRemove = Math.max(0, memoryCount + this.diskBlobCount - 16 + 1);
        ADLog.log(1, "Blobs in memory and disk are : %d and %d respectively", memoryCount, this.diskBlobCount);
        // A copy, as removeBlob takes each id out of diskBlobIds.
        Iterator<String> iterator = new ArrayList<>(this.diskBlobIds).iterator();

        while(toRemove > 0 && iterator.hasNext()) {
            String blobId = iterator.next();
            this.removeBlob(blobId);
            --toRemove;
        }

        // Eviction reaches the oldest memory blobs only when disk held too few blobs to cover
        // toRemove.
        iterator = this.memoryBlobs.keySet().iterator();

        while(toRemove > 0 && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
            --toRemove;
        }

    }


    /**
     * A disk entry is deleted together with its files. Otherwise the id is dropped from memory, so
     * a blob held in both places loses only its disk copy, and an unknown id changes nothing
     * except the activity time.
     */
    public final synchronized void removeBlob(String blobId) {
        this.loadDiskIndex();
        if (this.diskBlobIds.contains(blobId)) {
            this.diskBlobIds.remove(blobId);
            this.deleteBlobFiles(blobId);
        } else {
            this.memoryBlobs.remove(blobId);
            ADLog.log(1, "Removing blob from memory: %s", blobId);
        }

        // Delays the next idle-time persist until at least a minute of uptime has passed without
        // removals.
        this.lastActivityMillis = SystemClock.uptimeMillis();
    }

    private synchronized void deleteBlobFiles(String blobId) {
        this.lastActivityMillis = System.currentTimeMillis();
        // Keeps the count equal to diskBlobIds.size(); the caller has already removed the id.
        --this.diskBlobCount;
        File blobFile = new File(this.directory, "sessionreplay-" + blobId + ".blob");
        File metadataFile = new File(this.directory, "sessionreplay-" + blobId + "_metadata.json");
        ADLog.log(1, "Deleting blob from disk: %s", blobFile.getAbsolutePath());
        blobFile.delete();
        metadataFile.delete();
    }


    /**
     * Deletes every file in the directory, not only blob files, and resets the count so the disk
     * index is rebuilt on next use. Memory and the id set are cleared only when memory holds
     * blobs.
     */
    public final synchronized void clearAll() {
        if (this.memoryBlobs != null && !this.memoryBlobs.isEmpty()) {
            this.memoryBlobs.clear();
            this.diskBlobIds.clear();
        }

        this.diskBlobCount = -1;
        File[] files = this.directory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, which leaves
        // nothing to delete.
        if (files == null) {
            return;
        } else {
            for (File file : files) {
                file.delete();
            }

        }
    }

    @Override
    public final void onEvent(Object event) {
        if (event instanceof PersistEvent) this.persistAll();
    }

    /**
     * Writes each memory blob to disk and then removes it through the iterator, whatever
     * storeBlobToDisk did, so memory is left empty.
     */
    private synchronized void persistAll() {
        ADLog.logVerbose("Persisting all blobs now");
        Iterator<RecordingBlob> iterator = this.memoryBlobs.values().iterator();

        while(iterator.hasNext()) {
            RecordingBlob blob = iterator.next();
            this.storeBlobToDisk(blob);
            iterator.remove();
        }

    }

    private synchronized void storeBlobToDisk(RecordingBlob blob) {
        // A blob without bytes has nothing to write.
        if (blob.data == null) {
            ADLog.logAgentError("blob.rawVideoBlob == null");
            return;
        }

        if (!this.directory.exists()) {
            this.directory.mkdirs();
        }

        File blobFile = new File(this.directory, "sessionreplay-" + blob.blobId + ".blob");
        File metadataFile = new File(this.directory, "sessionreplay-" + blob.blobId + "_metadata.json");
        if (ADLog.isVerboseLoggingEnabled()) {
            ADLog.log(1, "Storing video blob to: %s", blobFile.getAbsolutePath());
        }

        // An existing file is not written again; removing and re-adding the id moves it to the
        // newest end of the index.
        if (blobFile.exists()) {
            this.diskBlobIds.remove(blob.blobId);
            this.diskBlobIds.add(blob.blobId);
        } else {
            FileOutputStream blobStream = null;
            FileOutputStream metadataStream = null;
            try {
                blobStream = new FileOutputStream(blobFile);
                blobStream.write(blob.data);
                metadataStream = new FileOutputStream(metadataFile);
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(metadataStream));
                writer.beginObject();
                writer.name("blobId").value(blob.blobId);
                writer.name("startUnixMs").value(blob.metadata.startTime.unixMillis);
                writer.name("endUnixMs").value(blob.metadata.endTime.unixMillis);
                writer.name("source").value(blob.metadata.source);
                writer.endObject();
                writer.flush();
                // The id and count change only after both files are written, so an IOException
                // leaves the index as it was.
                this.diskBlobIds.add(blob.blobId);
                ++this.diskBlobCount;
            } catch (IOException e) {
                ADLog.logAgentError("Failed to put blob", e);
            } finally {
                try {
                    if (blobStream != null) {
                        blobStream.close();
                    }
                    if (metadataStream != null) {
                        metadataStream.close();
                    }
                } catch (IOException e) {
                    ADLog.logAgentError("Failed to close blob output stream", e);
                }
            }
        }

        // Refreshes the modification time that loadDiskIndex sorts by, so this blob counts as
        // newest when the index is rebuilt.
        blobFile.setLastModified(System.currentTimeMillis());
    }

    private static boolean isBlobFile(File file) {
        return file.isFile() && file.getName().startsWith("sessionreplay-") && file.getName().endsWith(".blob");
    }

    /**
     * Orders files by ascending lastModified and treats equal times as equal.
     */
    private static final Comparator<File> lastModifiedComparator = new Comparator<File>() {
        public final int compare(File file1, File file2) {
            return file1.lastModified() < file2.lastModified() ? -1 : (file1.lastModified() > file2.lastModified() ? 1 : 0);
        }
    };

    // Lazily builds the index of blobs stored on disk, oldest first
    private void loadDiskIndex() {
        // Builds the index only while the count is -1, which holds at construction and after
        // clearAll.
        if (this.diskBlobCount == -1) {
            File[] files = this.directory.listFiles();
            if (files == null) {
                this.diskBlobCount = 0;
                this.diskBlobIds = new LinkedHashSet<>();
            } else {
                // Oldest first, so evictIfFull deletes the least recently written blobs first.
                Arrays.sort(files, lastModifiedComparator);
                Set<String> ids = new LinkedHashSet<>();

                for (File file : files) {
                    if (isBlobFile(file)) {
                        String name = file.getName();
                        // Strips the 14-character "sessionreplay-" prefix and the 5-character
                        // ".blob" suffix, so "sessionreplay-abc.blob" yields "abc". isBlobFile has
                        // already excluded the "_metadata.json" files.
                        name = name.substring(14, name.length() - 5);
                        ids.add(name);
                    }
                }

                this.diskBlobCount = ids.size();
                ADLog.log(1, "Found %d blobs stored on disk", ids.size());
                this.diskBlobIds = ids;
            }
        }
    }

}
